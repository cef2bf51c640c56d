/*
 * Shows a full-screen, single-page dialog that lists the current user's carpool groups so one can
 * be picked, with an optional entry for creating a new group. onCreateView builds one
 * CustomFragment page: its delegate wires the recycler, header label and create button once the
 * page view exists, and its page handler sets up the navigation bar and calls loadData. loadData
 * queries the Parse "Group" class and, in its callback, rebuilds the adapter's "header" and
 * "mycarpoolgroups" sections; onItemClicked later reads those cells back by adapter index and cell
 * id. The callback relies on lblHeader, btnCreate and contentView having been set by the
 * delegate's onViewCreated.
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
 * Besides hosting the pager, the dialog is the recycler's click listener, so taps on the cells
 * built in loadData arrive in onItemClicked.
 */
public class CreateCarpoolInviteMessageDialog extends FragmentPagerDialog implements ClickableViewHolder.OnItemClickListener
{
    NavigationBar navBar;
    CustomFragment mainFragment;

    View lblHeader;
    View btnCreate;

    /**
     * When false, the header text leaves out the create option and loadData adds no "addButton"
     * cell or separator. It is read when the page view is built and on each load, so set it before
     * the dialog is shown.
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
        // The style is set in onCreate, before the dialog window is created, so the full-screen
        // theme takes effect.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assigned before super.onCreateView so the superclass sees this layout when it builds the
        // view; navBar is then looked up inside the returned view.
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
                // The content stays hidden until loadData's callback has filled the recycler and
                // makes it visible.
                rootView.findViewById(R.id.contentView).setVisibility(View.INVISIBLE);

                // Initialize group recycler
                groupAdapter = new RecyclerAdapter(getContext());

                // A new adapter is created each time the page view is built; its tableMap holds
                // the sections that loadData rebuilds and onItemClicked reads.
                RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.recycler);
                FixedLinearLayoutManager layout = new FixedLinearLayoutManager(getContext());
                recycler.setLayoutManager(layout);
                recycler.setAdapter(groupAdapter);

                groupAdapter.setOnItemClickListener(CreateCarpoolInviteMessageDialog.this);

                // The header label and create button come from the page layout but are later
                // placed inside the recycler as custom view cells by loadData, so they are kept in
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
                // Runs when the pager sets up this page: it resets the navigation bar for this
                // page and reloads the groups each time it runs.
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

        // Tells the pager adapter about the page just added so it can create it.
        pageAdapter.notifyDataSetChanged();

        return view;
    }

    public void onItemClicked(int index, ClickableViewHolder holder)
    {
        // The index is the position across all of the table map's sections, so the header cells
        // come before the group cells.
        TableMap.TableCell cell = groupAdapter.tableMap.getCell(index);

        // The create entry opens the group editor activity and closes this dialog.
        if("addButton".equals(cell.id))
        {
            startActivity(new Intent(getContext(), AddEditGroupActivity.class));

            dismiss();
        }

        // Cells whose data is not an InviteCell builder carry no connection, so the click ends
        // here for them.
        if(!(cell.data instanceof InviteCell.DataBuilder))
            return;

        Object data = ((InviteCell.DataBuilder) groupAdapter.tableMap.getCell(index).data).getConnection();

        // Group cells hold the ParseObject returned by the query, which is fetched in the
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
     * Container for the page content, hidden in onViewCreated and shown once a load has completed.
     */
    View contentView;
    /**
     * Queries "Group" objects with type 0 whose members match the current user, including the
     * referenced theme, and rebuilds the table in the callback. Sections are removed before they
     * are re-added, so repeated loads replace cells instead of duplicating them.
     */
    void loadData()
    {
        // Load existing carpool groups
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group")
                .whereEqualTo("type", 0)
                .whereEqualTo("members", ParseUser.getCurrentUser())
                .include("theme");

        // The callback below hides the progress dialog on both success and failure.
        showProgressDialog();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> itemList, ParseException e) {

                // The header is rebuilt before the error check, so the label and the create entry
                // appear even when the query fails.
                groupAdapter.tableMap.removeSection("header");
                TableMap.TableSection header = groupAdapter.tableMap.addSection("header", null, 0);
                header.addCellWithId("headerText")
                        .setTypeId(R.id.custom_view_cell)
                        .setData(new CustomViewCell.DataBuilder().setView(lblHeader));

                if(allowCreate) {
                    header.addCellWithId("addButton")
                            .setTypeId(R.id.custom_view_cell)
                            .setData(new CustomViewCell.DataBuilder().setView(btnCreate));

                    // The small separator is added only together with the create entry.
                    header.addSeparator(R.layout.cell_section_separator_small);
                }

                // Only a successful result replaces the group section; on error any previously
                // loaded groups stay in place and the error goes to handleParseError.
                if (e == null) {
                    // Rebuild the section with my carpool groups
                    groupAdapter.tableMap.removeSection("mycarpoolgroups");

                    // A null or empty list leaves no group section at all, so only the header is
                    // shown.
                    if (itemList != null && !itemList.isEmpty()) {
                        // The list is sorted in place before cells are built, so the row order
                        // follows Utils.sortParseObjects.
                        Utils.sortParseObjects(itemList);

                        TableMap.TableSection section = groupAdapter.tableMap.addSection("mycarpoolgroups", "Select from your carpools", 1);
                        section.setHeaderType(R.id.section_header_white);

                        for (ParseObject item : itemList)
                        {
                            // Each group becomes a "group" cell whose InviteCell builder holds the
                            // ParseObject as its connection, unselected; onItemClicked reads that
                            // connection back.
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

                // These three steps run after both the success and the error path, so once the
                // query returns the page always becomes visible and the spinner is dismissed.
                groupAdapter.notifyDataSetChanged();
                contentView.setVisibility(View.VISIBLE);
                hideProgressDialog();
            }
        });
    }
}
