/*
 * Lists the signed-in user's routes where they are the driver, and opens the activities that
 * create or edit a route. loadRoutes runs on each resume and on pull-to-refresh, rebuilding the
 * "routes" section of the adapter's table from a Parse query. Each route cell carries its
 * ParseObject, which onItemClicked passes to the edit screen through the application cache; an
 * empty result shows a prepared explanatory view instead.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.CreateRoutePostActivity;
import com.torratec.pogo.EditRoutePostActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.List;

public class RoutesDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener {

    protected RecyclerAdapter adapter;
    NavigationBar navBar;
    View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume lets routes created or edited in the launched activities show
        // up once the user returns here.
        loadRoutes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is null when the fragment is embedded rather than shown as a dialog, so the
        // keyboard setting applies only in the dialog case.
        if (getDialog() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View fragment = inflater.inflate(R.layout.dialog_routes, container, false);

        adapter = new RecyclerAdapter(getActivity());
        RecyclerView recycler = (RecyclerView) fragment.findViewById(R.id.recycler);
        recycler.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        //region Top bar..
        navBar = (NavigationBar) fragment.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        navBar.btnRight.setIcon(R.drawable.plus_white);
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), CreateRoutePostActivity.class));
            }
        });
        navBar.lblTitle.setText("My Routes");
        //endregion

        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRoutes();
                // The refresh spinner is stopped as soon as the load starts; the progress dialog
                // from loadRoutes covers the wait.
                swipeRefresh.setRefreshing(false);
            }
        });

        //region Empty cell..
        emptyView = inflater.inflate(R.layout.view_empty_section, (ViewGroup) fragment, false);
        emptyView.findViewById(R.id.imgEmpty).setBackgroundResource(R.drawable.people);
        ((TextView) emptyView.findViewById(R.id.lblTitle)).setText("Looks like you don't have any routes.");
        ((TextView) emptyView.findViewById(R.id.lblMessage)).setText("Create a route to tell other Pogo families what you're looking for. Tap the '+' to add a new route now.");
        //endregion Empty cell..

        return fragment;
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // Only route cells open the editor; separators and the empty cell carry no route and are
        // ignored.
        if (cell.id.equals("route")) {
            Intent i = new Intent(getContext(), EditRoutePostActivity.class);
            // The route goes through the application cache and only its key travels in the intent.
            i.putExtra("cacheId", MyApplication.cacheParseObject((ParseObject)cell.data));
            startActivity(i);
        }
    }

    void loadRoutes() {
        showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Route");
        // Only routes whose driver is the signed-in user are fetched.
        query.whereEqualTo("driver", ParseUser.getCurrentUser());
        // Including these pointers fetches the driver and both places with each route, so cells
        // can read them without further queries.
        query.include("driver");
        query.include("pickupPlace");
        query.include("dropOffPlace");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> rides, ParseException e) {
                // The section is removed and added again on each result, so repeated loads replace
                // the list instead of appending to it.
                adapter.tableMap.removeSection("routes");
                TableMap.TableSection section = adapter.tableMap.addSection("routes", null, 0);
                if (e == null) {
                    for (ParseObject ride : rides) {
                        section.addCellWithId("route").setTypeId(R.id.route_post_cell).setData(ride);
                        // Each route is followed by a separator cell, so position counts two cells
                        // per route.
                        section.addSeparator(R.layout.cell_section_separator);
                    }
                } else {
                    Utils.handleParseError(getContext(), e);
                }
                // A failed query shows an error instead of the empty message.
                if (e == null && (rides == null || rides.isEmpty()))
                    section.addCellWithId("empty").setTypeId(R.id.custom_view_cell).setData(new CustomViewCell.DataBuilder().setView(emptyView));
                // The adapter is refreshed and the progress hidden on success and failure alike.
                adapter.notifyDataSetChanged();
                hideProgressDialog();
            }
        });
    }
}
