/*
 * Shows a full-screen paged dialog whose one page lists the current user's carpool groups from
 * Parse, so the user can pick one to start setting up a ride or go off to create a new group.
 * onCreateView builds the page fragment and registers a page handler; the handler's setup
 * configures the navigation bar and calls loadData, which queries groups of type 0 that the user
 * belongs to and rebuilds the adapter's table sections. Clicking a group row stores that group as
 * the only "invites" entry in the ride parameters kept by MyApplication, then launches
 * SetupRideActivity. lblHeader, btnCreate and contentView are captured when the page view is
 * created and are reused as list cells by loadData, so loadData depends on that view already
 * existing.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.AddEditGroupActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.SetupRideActivity;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.CustomFragment;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetupRideCreateSelectCarpoolGroupDialog extends FragmentPagerDialog implements ClickableViewHolder.OnItemClickListener{
    NavigationBar navBar;
    CustomFragment mainFragment;
    CustomFragment ftueFragment;

    RecyclerAdapter groupAdapter;
    View contentView;
    View lblHeader;
    View btnCreate;

    View emptyCarpoolGroupsView;

    /**
     * When false, loadData leaves out the "addButton" cell and its separator, so only existing
     * groups are offered; set it before loadData runs for it to take effect.
     */
    public boolean allowCreate = true;

    @Override
    public void onResume() {
        super.onResume();

        // Reports a page view through the shared tracking helper each time the dialog resumes.
        Utils.trackPageView(getContext(),"Settings");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the full-screen theme in onCreate, before the dialog window is built.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before super.onCreateView runs, so the value is already in place during the
        // parent's view creation.
        layoutId = R.layout.dialog_fragment_pager;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        navBar = (NavigationBar)view.findViewById(R.id.navBar);
        // Setup fragments and pages
        {
            mainFragment = new CustomFragment();
            mainFragment.setDelegate(new CustomFragment.CustomFragmentDelegate() {
                @Override
                public int getLayoutId() {
                    return R.layout.view_page_select_create_carpool_group;
                }

                @Override
                public void onViewCreated(View view) {
                    // The content stays hidden until loadData has filled the list; the query
                    // callback makes it visible again.
                    view.findViewById(R.id.contentView).setVisibility(View.INVISIBLE);

                    groupAdapter = new RecyclerAdapter(getContext());

                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
                    android.support.v7.widget.LinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setAdapter(groupAdapter);
                    // Clicks on any row in the list are routed to this dialog's onItemClicked.
                    groupAdapter.setOnItemClickListener(SetupRideCreateSelectCarpoolGroupDialog.this);
                    // The header label and create button come from the page layout but are shown
                    // inside the list as CustomViewCell rows by loadData.
                    lblHeader = view.findViewById(R.id.lblHeader);
                    btnCreate = view.findViewById(R.id.btnCreate);
                    contentView = view.findViewById(R.id.contentView);
                }
            });

            // Each time this page's setup runs, it resets the nav bar and reloads the groups, so
            // the list is fetched again rather than cached.
            addPage(mainFragment, new PageHandler() {
                @Override
                public void setup() {
                    navBar.lblTitle.setText("Select a carpool");
                    navBar.btnRight.setVisibility(View.INVISIBLE);
                    navBar.btnLeft.setIcon(R.drawable.close);
                    navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    navBar.setVisibility(View.VISIBLE);

                    loadData();
                }
            });

            // Tells the pager that the page list changed after addPage.
            pageAdapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = groupAdapter.tableMap.getCell(position);

        // The create row opens group creation and closes the dialog; there is no return here, so
        // execution falls through to the type check below.
        if ("addButton".equals(cell.id)) {
            startActivity(new Intent(getContext(), AddEditGroupActivity.class));
            dismiss();
        }
        // Only cells whose data is InviteCell data (the group rows) go further; the header view
        // cells stop here.
        if(!(cell.data instanceof InviteCell.DataBuilder))
            return;
        final Object contact = ((InviteCell.DataBuilder)groupAdapter.tableMap.getCell(position).data).getConnection();

        if ("group".equals(cell.id) && contact instanceof ParseObject) {
            Intent intent = new Intent(getContext(), SetupRideActivity.class);

            // Existing ride parameters are kept and only "invites" is replaced, with a new map
            // created when none exists yet.
            HashMap<String, Object> hashMap = MyApplication.getRideParams();
            if (hashMap == null) {
                hashMap = new HashMap<>();
            }
            // The chosen group becomes a one-element invite list.
            hashMap.put("invites", new ArrayList<ParseObject>() {{
                add((ParseObject) contact);
            }});
            // The map is stored before starting SetupRideActivity, so it already holds the
            // selection when that activity starts.
            MyApplication.setRideParams(hashMap);
            startActivity(intent);
            dismiss();
        }
    }




    void loadData()
    {
        // Matches Group objects of type 0 whose members contain the current user; include("theme")
        // loads each group's related theme in the same query.
        ParseQuery groupQuery = ParseQuery.getQuery("Group")
                .whereEqualTo("type", 0)
                .whereEqualTo("members", ParseUser.getCurrentUser())
                .include("theme");

        // The progress dialog is hidden at the end of the callback on both the success path and
        // the error path.
        showProgressDialog();
        groupQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {

                // The header section is removed and rebuilt on every load, even when the query
                // failed, so repeated loads don't duplicate the header cells.
                groupAdapter.tableMap.removeSection("header");
                TableMap.TableSection header = groupAdapter.tableMap.addSection("header",null,0);
                header.addCellWithId("headerText").setTypeId(R.id.custom_view_cell)
                        .setData(new CustomViewCell.DataBuilder().setView(lblHeader));

                if(allowCreate) {
                    header.addCellWithId("addButton").setTypeId(R.id.custom_view_cell)
                            .setData(new CustomViewCell.DataBuilder().setView(btnCreate));
                    header.addSeparator(R.layout.cell_section_separator_small);
                }

                if (e == null) {
                    // The old group section is dropped only on success; on an error the previously
                    // shown groups stay in place.
                    groupAdapter.tableMap.removeSection("mycarpoolgroups");

                    // With no results the section is not added again, leaving only the header and,
                    // if allowed, the create row.
                    if (results != null && !results.isEmpty()) {
                        Utils.sortParseObjects(results);

                        // My carpools list.
                        TableMap.TableSection section = groupAdapter.tableMap.addSection("mycarpoolgroups","Select from your carpools",1);
                        section.setHeaderType(R.id.section_header_white);

                        for (ParseObject o : results) {
                            section.addCellWithId("group").setTypeId(R.id.invite_cell)
                                    .setData(new InviteCell.DataBuilder()
                                            .setConnection(o)
                                            .setSelected(false));
                        }
                    }
                } else {
                    // Errors are reported through the shared Parse error handler instead of
                    // changing the list.
                    Utils.handleParseError(getContext(), e);
                }
                groupAdapter.notifyDataSetChanged();
                // Reveals the content that was hidden in onViewCreated.
                contentView.setVisibility(View.VISIBLE);
                hideProgressDialog();
            }
        });
    }
}
