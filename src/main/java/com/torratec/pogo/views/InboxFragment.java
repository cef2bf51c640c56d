/*
 * Shows the current user's chat threads as a list, with thin separators around each one, loaded
 * from the Parse cloud function GetInbox. refresh runs once when the view is built and again on
 * pull-to-refresh. Its callback rebuilds a single chats section in place and shows an empty-inbox
 * view when no thread comes back. Tapping a thread caches its first recipient and opens
 * ChatActivity with that cache id.
 */
package com.torratec.pogo.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.ChatActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to display a list of chat threads for current user
 */
public class InboxFragment extends Fragment implements FragmentInterface, ClickableViewHolder.OnItemClickListener {

    /**
     * Replaced on each successful load. It starts empty so nothing reads null before the first
     * result.
     */
    List<ParseObject> chatThreads = new ArrayList<>();

    RecyclerAdapter adapter;
    RecyclerView recyclerView;
    View contentView;
    /**
     * Inflated once and reused as the only cell shown when the inbox is empty.
     */
    View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler, container, false);
        adapter = new RecyclerAdapter(getActivity());
        adapter.setOnItemClickListener(this);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        contentView = v.findViewById(R.id.contentView);

        // Empty view for inbox
        emptyView = inflater.inflate(R.layout.view_empty_inbox, container, false);

        // Pull to refresh
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // Runs right away, before the background load finishes, so the pull spinner stops
                // while the progress dialog covers the load.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Loads once when the view is built. After that, pull-to-refresh is the only caller of
        // refresh in this class.
        refresh();

        return v;
    }

    /**
     * Get all chat threads of the current user
     */
    public void refresh() {
        // Used only for the progress dialog, which the callback hides whether or not an error came
        // back.
        final BaseActivity activity = Utils.getBaseActivity(getContext());

        activity.showProgressDialog();
        ParseCloud.callFunctionInBackground("GetInbox", new HashMap<String, Object>(), new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> threads, ParseException e) {
                if (!Utils.handleParseError(getContext(), e)) {
                    // addSectionUnique followed by clear reuses the same section on each load, so
                    // the rows from the last load are replaced rather than added to.
                    TableMap.TableSection chatSection = adapter.tableMap.addSectionUnique("chats", null, 0);
                    chatSection.clear();

                    chatThreads = new ArrayList<ParseObject>();
                    // A null result is treated as an empty inbox.
                    if (threads != null) {
                        chatThreads = threads;
                    }
                    // Process all message results
                    chatSection.addSeparator(R.layout.cell_section_separator_small); // separator on top
                    for (ParseObject thread : chatThreads) {
                        // Add entry and bottom separator
                        chatSection.addCellWithId("chat").setTypeId(R.id.chat_thread_cell).setData(thread);
                        chatSection.addSeparator(R.layout.cell_section_separator_small); // separator below entry
                    }

                    // If no entries - then show empty msg
                    if (chatThreads.isEmpty()) {
                        // Example: zero threads give the top separator followed by the empty view
                        // cell. Three threads give four separators and three chat cells.
                        chatSection.addCellWithId("empty").setTypeId(R.id.custom_view_cell).setData(
                                new CustomViewCell.DataBuilder().setView(emptyView));
                    }
                    adapter.notifyDataSetChanged();
                }
                activity.hideProgressDialog();
            }
        });

        // Clear any message notifications
        MyApplication.clearMessageNotifications();
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder sender) {
        // Get click cell
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // Only cells with id chat react to a tap.
        if (cell.id.equals("chat")) {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            // First recipient of the thread
            ParseObject thread = (ParseObject)cell.data;
            // Expects the thread's to list to hold at least one entry. The chat opens with that
            // first recipient, not with the thread object.
            List<ParseObject> to = thread.getList("to");
            intent.putExtra("cacheId", MyApplication.cacheParseObject(to.get(0)));
            getContext().startActivity(intent);
        }
    }



    /**
     * Get the title of fragment
     */
    @Override
    public String getTitle() {
        return "Inbox";
    }
}
