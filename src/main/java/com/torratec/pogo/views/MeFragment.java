/*
 * Builds the list once in onCreateView: the user header and the fixed links. Only the prompt
 * section is rebuilt by refresh. refresh runs on every resume, on a swipe, and when a prompt cell
 * asks the adapter to refresh. It first shows prompts from the cached user, then shows them again
 * after the user is fetched from the server. Clicks are routed by cell id to the profile screen,
 * the routes dialog or MainActivity's feedback page. The groups and contacts cells are not handled
 * in onItemClicked and carry their intents in their cell data.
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

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torratec.pogo.Constants;
import com.torratec.pogo.ContactSearchActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.GroupSearchActivity;
import com.torratec.pogo.MainActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.UserProfileActivity;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.RoutesDialog;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.MoreCell;
import com.torratec.pogo.views.TableCells.SystemPromptCell;

/**
 * The Me tab: the signed-in user's own page. It leads to their profile, the setup prompts still
 * open, their groups, contacts and route posts, and feedback.
 */
public class MeFragment extends Fragment implements FragmentInterface, ClickableViewHolder.OnItemClickListener, Utils.Refresher {

    /**
     * Prompts appear in this order, and any key whose getPromptDataForKey returns null is skipped,
     * so only open steps show.
     */
    static final String[] promptKeys = new String[]{
            SystemPromptCell.SYSTEM_PROMPT_HOME_ADDRESS,
            SystemPromptCell.SYSTEM_PROMPT_ADD_CHILD,
            SystemPromptCell.SYSTEM_PROMPT_CALENDAR_ACCESS,
            SystemPromptCell.SYSTEM_PROMPT_CREATE_GROUP
    };

    RecyclerAdapter adapter;
    UserView userView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler, container, false);
        adapter = new RecyclerAdapter(getActivity());
        adapter.setOnItemClickListener(this);
        // Prompt cells call adapter.refresh after acting, which rebuilds the list here.
        adapter.setRefresher(this);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // A single UserView is kept for the fragment's life, so refresh updates it in place
        // through setParseObject instead of adding a new cell.
        userView = new UserView(getContext());
        userView.setDetails("View your profile");

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // refresh only starts the fetch and returns, so the spinner stops before the
                // server answers. The list changes again when the fetch completes.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        TableMap.TableSection profile = adapter.tableMap.addSection("profile", null, 0);
        profile.addCellWithId("profile").setTypeId(R.id.custom_view_cell)
                .setData(new CustomViewCell.DataBuilder().setView(userView));
        profile.addSeparator(R.layout.cell_section_separator_small);

        TableMap.TableSection links = adapter.tableMap.addSection("links", null, 2);
        links.showSeparators(R.layout.cell_section_separator_small);
        links.addCellWithId("groups").setTypeId(R.id.more_cell).setData(new MoreCell.DataBuilder()
                .setTitle("My Groups").setIntent(new Intent(getContext(), GroupSearchActivity.class)));
        links.addCellWithId("contacts").setTypeId(R.id.more_cell).setData(new MoreCell.DataBuilder()
                .setTitle("My Contacts").setIntent(new Intent(getContext(), ContactSearchActivity.class)));
        // This cell has no intent; onItemClicked opens a dialog for it instead.
        links.addCellWithId("routes").setTypeId(R.id.more_cell).setData(new MoreCell.DataBuilder()
                .setTitle("My Routes"));
        links.addCellWithId("feedback").setTypeId(R.id.more_cell).setData(new MoreCell.DataBuilder()
                .setTitle("Feedback"));

        return v;
    }

    /**
     * Rebuilt on every resume, so prompts whose step was done elsewhere disappear on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        // refresh can run before onCreateView has made the adapter, or after logout when there is
        // no current user; either case makes it do nothing.
        if (adapter == null || ParseUser.getCurrentUser() == null) return;

        userView.setParseObject(ParseUser.getCurrentUser());

        showPrompts();
        adapter.notifyDataSetChanged();

        // The prompts read the user's children and groups, which the server keeps, so they are
        // checked again once the user is fresh.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // isAdded guards against the fragment being detached while the fetch ran, when
                // getActivity inside showPrompts would give null.
                if (e == null && isAdded()) {
                    showPrompts();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    void showPrompts() {
        // The section is removed and added again so refreshes do not pile up duplicate prompts,
        // and a prompt that no longer applies is simply not re-added.
        adapter.tableMap.removeSection("prompts");
        TableMap.TableSection prompts = adapter.tableMap.addSection("prompts", null, 1);
        for (String key : promptKeys) {
            SystemPromptCell.DataBuilder data = SystemPromptCell.getPromptDataForKey(getActivity(), key);
            if (data != null) {
                prompts.addCellWithId(key).setTypeId(R.id.system_prompt).setData(data);
            }
        }
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        if (cell.id.equals("profile")) {
            Intent intent = new Intent(getContext(), UserProfileActivity.class);
            // The current user goes through the object cache like any other object, under a fresh
            // key on each click.
            intent.putExtra("cacheId", MyApplication.cacheParseObject(ParseUser.getCurrentUser()));
            startActivity(intent);
        } else if (cell.id.equals("routes")) {
            new RoutesDialog().show(getActivity().getSupportFragmentManager(), "routes");
        } else if (cell.id.equals("feedback")) {
            // Feedback is reached through MainActivity's navigation; under any other host activity
            // the click does nothing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateTo("feedback");
            }
        }
    }

    @Override
    public String getTitle() {
        return Constants.PageNames.ME;
    }
}
