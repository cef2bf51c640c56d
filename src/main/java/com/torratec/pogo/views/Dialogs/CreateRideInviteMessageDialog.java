/*
 * Shows a full-screen, single-page dialog that lets the current user pick one of their carpool
 * groups, with an optional entry for creating a new group. onCreateView adds one CustomFragment
 * page: its delegate sets up the recycler and keeps the header label, create button and content
 * view, and its page handler configures the navigation bar and starts loadData. loadData runs a
 * Parse query on "Group" and, in its callback, rebuilds the "header" and "mycarpoolgroups"
 * sections of the adapter's table map, which onItemClicked reads by index and cell id. The
 * callback uses fields that the delegate's onViewCreated sets.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.AddEditGroupActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.CustomFragment;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.List;

/**
 * Acts both as the pager dialog and as the click listener of the group recycler, so onItemClicked
 * receives taps on the rows built in loadData.
 */
public class CreateRideInviteMessageDialog extends FragmentPagerDialog implements ClickableViewHolder.OnItemClickListener
{
    NavigationBar navBar;
    CustomFragment mainFragment;

    View lblHeader;
    View btnCreate;

    /**
     * When false, the header text leaves out the create option and loadData builds no "addButton"
     * cell or separator. It is read when the page view is built and on each load, so it should be
     * set before the dialog is shown.
     */
    public boolean allowCreate = true;

    @Override
    public void onResume()
    {
        super.onResume();

        // Register page view in analytics
        Utils.trackPageView(getContext(), "Settings");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The full-screen theme is applied here, before the dialog window exists, so it takes
        // effect.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assigned ahead of the superclass call so that call sees this layout; the navigation bar
        // is then found inside the view it returns.
        this.layoutId = R.layout.dialog_fragment_pager;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        navBar = (NavigationBar) view.findViewById(R.id.navBar);

        // Create carpool selection page
        mainFragment = new CustomFragment();
        mainFragment.setDelegate(new CustomFragment.CustomFragmentDelegate()
        {
            @Override
            public int getLayoutId() { return R.layout.view_page_select_create_carpool_group; }

            @Override
            public void onViewCreated(View rootView)
            {
                // The content is hidden here and made visible again at the end of loadData's
                // callback.
                rootView.findViewById(R.id.contentView).setVisibility(View.INVISIBLE);

                // Initialize group recycler
                groupAdapter = new RecyclerAdapter(getContext());

                // The adapter created just above is new each time this page view is built, and its
                // tableMap is what loadData fills and onItemClicked reads.
                RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.recycler);
                FixedLinearLayoutManager layout = new FixedLinearLayoutManager(getContext());
                recycler.setLayoutManager(layout);
                recycler.setAdapter(groupAdapter);

                groupAdapter.setOnItemClickListener(CreateRideInviteMessageDialog.this);

                // The label and the create button come from the page layout but are later wrapped
                // as custom view cells in the recycler's header section, so they are kept in
                // fields.
                lblHeader = rootView.findViewById(R.id.lblHeader);
                ((TextView)lblHeader).setText(allowCreate ? "Choose from your existing carpool groups or create a new one." : "Choose from your existing carpool groups.");

                btnCreate = rootView.findViewById(R.id.btnCreate);
                contentView = rootView.findViewById(R.id.contentView);
            }
        });

        // Carpool selection page
        addPage(mainFragment, new FragmentPagerDialog.PageHandler()
        {
            @Override
            public void setup()
            {
                // The pager runs this setup for this page; it sets the navigation bar's title,
                // icon and close action, then reloads the groups.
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

        // Lets the pager adapter pick up the page that was just added.
        pageAdapter.notifyDataSetChanged();

        return view;
    }

    public void onItemClicked(int index, ClickableViewHolder holder)
    {
        // The index is the flat position across all of the table map's sections, with the header
        // cells first.
        TableMap.TableCell cell = groupAdapter.tableMap.getCell(index);

        // Tapping the create entry opens the group editor activity and closes this dialog.
        if("addButton".equals(cell.id))
        {
            startActivity(new Intent(getContext(), AddEditGroupActivity.class));

            dismiss();
        }

        // Only cells whose data is an InviteCell builder have a connection to read; the click ends
        // here for any other cell.
        if(!(cell.data instanceof InviteCell.DataBuilder))
            return;

        Object data = ((InviteCell.DataBuilder) groupAdapter.tableMap.getCell(index).data).getConnection();

        // A group cell's connection is the ParseObject from the query, and it is fetched in the
        // background after the progress dialog is shown.
        if("group".equals(cell.id) && data instanceof ParseObject)
        {
            showProgressDialog();
            ((ParseObject) data).fetchInBackground(new GetCallback<ParseObject>()
            {
                public void done(ParseObject details, ParseException e)
                {
                }
            });
        }
    }

    // ___________ My carpool groups
    RecyclerAdapter groupAdapter;
    View emptyCarpoolGroupsView;
    /**
     * Page container, hidden in onViewCreated and shown once a load has completed.
     */
    View contentView;
    /**
     * Finds "Group" objects with type 0 whose members match the current user, with the theme
     * pointer included, and rebuilds the table in the callback. Each section is removed before it
     * is added again, so calling this more than once does not duplicate rows.
     */
    void loadData()
    {
        // Load existing carpool groups
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group")
                .whereEqualTo("type", 0)
                .whereEqualTo("members", ParseUser.getCurrentUser())
                .include("theme");

        // The progress dialog is hidden at the end of the callback, whether or not the query
        // failed.
        showProgressDialog();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> itemList, ParseException e) {

                // Building the header before looking at the error keeps the label and the create
                // entry visible even when the query fails.
                groupAdapter.tableMap.removeSection("header");
                TableMap.TableSection header = groupAdapter.tableMap.addSection("header", null, 0);
                header.addCellWithId("headerText")
                        .setTypeId(R.id.custom_view_cell)
                        .setData(new CustomViewCell.DataBuilder().setView(lblHeader));

                if(allowCreate) {
                    header.addCellWithId("addButton")
                            .setTypeId(R.id.custom_view_cell)
                            .setData(new CustomViewCell.DataBuilder().setView(btnCreate));

                    // The separator is only added together with the create entry.
                    header.addSeparator(R.layout.cell_section_separator_small);
                }

                // Only a successful result replaces the group section; after an error the
                // previously loaded rows remain and Utils.handleParseError reports the problem.
                if (e == null) {
                    // Rebuild the section with my carpool groups
                    groupAdapter.tableMap.removeSection("mycarpoolgroups");

                    // With a null or empty result no group section is added, and only the header
                    // shows.
                    if (itemList != null && !itemList.isEmpty()) {
                        // Sorting happens in place before the rows are built, so the row order is
                        // whatever Utils.sortParseObjects produces.
                        Utils.sortParseObjects(itemList);

                        TableMap.TableSection section = groupAdapter.tableMap.addSection("mycarpoolgroups", "Select from your carpools", 1);
                        section.setHeaderType(R.id.section_header_white);

                        for (ParseObject item : itemList)
                        {
                            // One "group" row per result, carrying the ParseObject as its
                            // connection and starting unselected.
                            section.addCellWithId("group")
                                    .setTypeId(R.id.invite_cell)
                                    .setData(new InviteCell.DataBuilder()
                                            .setConnection(item)
                                            .setSelected(false));
                        }
                    }
                } else {
                    Utils.handleParseError(getContext(), e);
                }

                // Reached after both branches, so the page is always shown and the spinner always
                // dismissed once the query returns.
                groupAdapter.notifyDataSetChanged();
                contentView.setVisibility(View.VISIBLE);
                hideProgressDialog();
            }
        });
    }
}
