/*
 * Shows the user's notifications in two sections filled by two Parse queries that run at the same
 * time: "Action Required" from queryActionNotifications and "Your Feed" from queryNotifications.
 * Each callback rebuilds only its own section, inserting a date-bucket header whenever the bucket
 * changes between consecutive notifications. The loadingActions and loadingInfo flags let
 * testShowEmpty add the empty placeholder only after both queries have returned and neither
 * produced a section. A reload runs when the view is created and on every swipe-to-refresh.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.NotificationUtils;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.List;

public class NotificationsFragment extends Fragment
        implements FragmentInterface, ClickableViewHolder.OnItemClickListener, Utils.Refresher {

    RecyclerAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    View emptyView;

    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler, container, false);
        adapter = new RecyclerAdapter(getContext());

        recyclerView = (RecyclerView)v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();

                // The swipe spinner is cleared right away; loadNotifications shows its own
                // progress dialog instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Inflated once and reused whenever testShowEmpty adds the empty section.
        emptyView = inflater.inflate(R.layout.view_empty_notifications, container, false);
        refresh();
        return v;
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {

    }

    public void refresh() {
        loadNotifications(adapter, true);
    }

    
    public String getTitle() {
        return "Notifications";
    }

    /**
     * Each flag is set before its query starts and cleared in its callback; testShowEmpty waits
     * until both are false.
     */
    boolean loadingActions = false, loadingInfo = false;
    
    /**
     * Starts both queries at once; the progress dialog is shown once per query and hidden in each
     * callback.
     */
    void loadNotifications(final RecyclerAdapter adapter, final boolean showIndefiniteIndicator) {
        loadingActions = true;
        final BaseActivity activity = Utils.getBaseActivity(getContext());
        Utils.showProgressDialog(activity);
        Utils.queryActionNotifications()
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // Besides its own section, this callback also clears "missed" and any
                        // earlier empty placeholder.
                        adapter.tableMap.removeSection("actions");
                        adapter.tableMap.removeSection("missed");
                        adapter.tableMap.removeSection("empty");
                        loadingActions = false;
                        // A section is added only when handleParseError returns false and the list
                        // is non-empty.
                        if (!Utils.handleParseError(getContext(), e) && objects != null && !objects.isEmpty()) {
                            TableMap.TableSection ts =
                                    adapter.tableMap.addSection("actions", "Action Required", 1);
                            ts.showSeparators(R.layout.cell_section_separator_small);

                            // Seeded with the first item's bucket, so no header precedes the first
                            // group; e.g. buckets Today, Today, Yesterday give a single header
                            // before the third cell.
                            String lastheader = Utils.todayYesterdayLastWeekOrOlder(objects.get(0).getCreatedAt());
                            for (ParseObject po : objects) {
                                String currentHeader = Utils.todayYesterdayLastWeekOrOlder(po.getCreatedAt());
                                if (!currentHeader.equals(lastheader)) {
                                    ts.addCellWithId("header").setTypeId(R.id.section_header_gray)
                                            .setData(currentHeader);
                                    lastheader = currentHeader;
                                }

                                // Both the cell data and the view type are chosen per notification
                                // by NotificationUtils.
                                ts.addCellWithId("notification")
                                        .setData(NotificationUtils.getCellDataForNotification(po,
                                                getActivity() instanceof BaseActivity ? (BaseActivity)getActivity() : null))
                                        .setTypeId(NotificationUtils.getNotificationCellType(po));
                            }
                        }
                        testShowEmpty();
                        adapter.notifyDataSetChanged();

                        Utils.hideProgressDialog(activity);
                    }
                });

        loadingInfo = true;
        Utils.showProgressDialog(activity);
        Utils.queryNotifications()
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // This callback does not remove the empty section itself; testShowEmpty
                        // does that.
                        loadingInfo = false;
                        adapter.tableMap.removeSection("information");
                        if (!Utils.handleParseError(getContext(), e) && objects != null && !objects.isEmpty()) {
                            TableMap.TableSection ts =
                                    adapter.tableMap.addSection("information", "Your Feed", 2);
                            ts.showSeparators(R.layout.cell_section_separator_small);

                            String lastheader = Utils.todayYesterdayLastWeekOrOlder(objects.get(0).getCreatedAt());
                            for (ParseObject po : objects) {
                                String currentHeader = Utils.todayYesterdayLastWeekOrOlder(po.getCreatedAt());
                                if (!currentHeader.equals(lastheader)) {
                                    ts.addCellWithId("header").setTypeId(R.id.section_header_gray)
                                            .setData(currentHeader);
                                    lastheader = currentHeader;
                                }

                                ts.addCellWithId("notification")
                                        .setData(NotificationUtils.getCellDataForNotification(po,
                                                getActivity() instanceof BaseActivity ? (BaseActivity)getActivity() : null))
                                        .setTypeId(NotificationUtils.getNotificationCellType(po));
                            }
                        }
                        testShowEmpty();
                        adapter.notifyDataSetChanged();

                        Utils.hideProgressDialog(activity);
                    }
                });
    }

    /**
     * Shows the placeholder only when both queries are done and neither section exists, e.g. if
     * actions returns nothing first, loadingInfo is still true so this returns; when the feed then
     * also comes back empty, the empty cell is added.
     */
    void testShowEmpty() {
        if (loadingInfo || loadingActions)
            return;

        adapter.tableMap.removeSection("empty");
        if (adapter.tableMap.getSection("information") == null &&
                adapter.tableMap.getSection("actions") == null) {
            TableMap.TableSection ts = adapter.tableMap.addSection("empty");
            ts.addCellWithId("empty").setTypeId(R.id.custom_view_cell)
                    .setData(new CustomViewCell.DataBuilder().setView(emptyView));
            adapter.notifyDataSetChanged();
        }
    }
}
