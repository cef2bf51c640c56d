/*
 * Lets the user pick people to invite to a group. It loads two lists from Parse: the users in the
 * current user's "friendsRole" relation, and other phone-verified PublicUser records that are not
 * friends. These fill two sections of a recycler table map. Tapping a row toggles it in
 * `selected`, matched by objectId, and the selection and search text survive recreation through
 * saved state. Sending merges `pendingInvites` with `selected` into the group's "invites" field,
 * saves the group, then confirms and finishes the activity.
 */
package com.torratec.pogo.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteFragment extends Fragment implements ClickableViewHolder.OnItemClickListener, SearchText.SearchHandler, Utils.Refresher {
    /**
     * Read in onCreateView to choose the title and written in doInvite, where its "invites" field
     * is replaced wholesale.
     */
    public ParseObject group;
    /**
     * Rows matching these are built as pending, and doInvite puts them back into the saved list
     * ahead of the new selections.
     */
    public List<ParseObject> pendingInvites = new ArrayList<>();
    /**
     * Chosen rows for this session, kept free of objectId duplicates by addSelected. The list
     * object itself is replaced on restore and after the fetch in onStart.
     */
    List<ParseObject> selected = new ArrayList<ParseObject>();
    protected SearchText searchText;
    protected RecyclerAdapter adapter;
    /**
     * Null or empty means the other-users query is limited by distance instead of by search words.
     */
    String searchToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_invite, container, false);
        adapter = new RecyclerAdapter(getActivity());
        RecyclerView recyclerView = result.findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new FixedLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        searchText = result.findViewById(R.id.searchText);
        searchText.setSearchHandler(this);

        NavigationBar navBar = result.findViewById(R.id.navBar);

        navBar.lblTitle.setText(group != null ? "Invite to group" : "Invite");
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnLeft.setIcon(R.drawable.back_white);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only warns when something is selected, since going back discards selections that
                // have not been sent.
                if(!selected.isEmpty())
                    new AlertDialog.Builder(getContext())
                            .setTitle("Leave page?")
                            .setMessage("Are you sure you want to leave? Your invites have not been sent.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    getActivity().onBackPressed();
                                }
                            }).setNegativeButton("No", null).show();
                else
                    getActivity().onBackPressed();
            }
        });
        result.findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInvite();
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = result.findViewById(R.id.swipeRefresh);  //find the SwipeRefreshLayout

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // Cleared right away, so the swipe spinner does not wait for the background
                // queries started by refresh().
                swipeRefreshLayout.setRefreshing(false); // set swipe Refreshing falseAfter updating result
            }
        });

        adapter.setOnItemClickListener(this);
        searchText.setHint("Search contacts by name");
        // Restored `selected` objects are fetched in onStart before any rows are built from them.
        if(savedInstanceState != null){
            searchToken = savedInstanceState.getString("searchToken",
                    "");
            selected = Utils.deserializeParseObjects((ArrayList)savedInstanceState.getSerializable("selected"));
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are written only when there is something to keep.
        if(searchToken != null)
            outState.putString("searchToken", searchToken);
        if(!selected.isEmpty()) {
            outState.putSerializable("selected", (Utils.serializeParseObjects(selected)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches any restored selections that need it and swaps in the returned objects.
        // loadConnections runs only if that fetch succeeds; otherwise only an error is reported.
        if(!selected.isEmpty()) {
            final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
            if (baseActivity != null) {
                baseActivity.showProgressDialog();
                ParseObject.fetchAllIfNeededInBackground(selected, new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if(!Utils.handleParseError(getContext(), e)){
                            selected = objects;
                            loadConnections();
                        }
                        baseActivity.hideProgressDialog();
                    }
                });
            }
        } else {
            loadConnections();
        }
    }

    @Override
    public void refresh() {
        loadConnections();
    }

    @Override
    public void DoSearch(String searchString) {
        searchToken = searchString;
        loadConnections();
    }

    @Override
    public void onItemClicked(int index, ClickableViewHolder vh) {
        // Rows whose data is not an invite cell builder, such as non-contact cells, are ignored.
        if (adapter.tableMap.getCell(index).data instanceof InviteCell.DataBuilder == false)
            return;

        // The row's highlight is set on the view holder directly, so the table is not rebuilt on
        // each tap.
        ParseObject connection = (ParseObject) ((InviteCell.DataBuilder) adapter.tableMap.getCell(index).data).getConnection();
        if (isSelected(connection)) {
            removeSelected(connection);
            vh.itemView.setSelected(false);
        } else {
            addSelected(connection);
            vh.itemView.setSelected(true);
        }
    }

    /**
     * Fetches the friends role, then runs two independent queries whose callbacks each rebuild one
     * section of the table map. The handler given to the first progress dialog is the only call to
     * notifyDataSetChanged in this method; the query callbacks change the map only.
     */
    void loadConnections() {
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        baseActivity.showProgressDialog(new OnCompletionHandler() {
            @Override
            public void onComplete() {
                adapter.notifyDataSetChanged();
            }
        });
        baseActivity.showProgressDialog();
        // The role must be loaded first because its "users" relation query drives both the
        // exclusion below and the friends list.
        ParseUser.getCurrentUser().getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>(){
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (!Utils.handleParseError(getContext(), e)) {

                    // Excludes the current user and everyone in the friends relation, so no one
                    // appears in both the "Other" and "friends" sections.
                    ParseQuery publicUserQuery = ParseQuery.getQuery("PublicUser");
                    publicUserQuery = publicUserQuery.whereEqualTo("phoneVerified", true)
                    .whereNotEqualTo("user", ParseUser.getCurrentUser()).whereDoesNotMatchQuery("user", ((ParseRole)parseObject).getRelation("users").getQuery());
                    if (!TextUtils.isEmpty(searchToken)) {
                        // Each whitespace-separated word must appear in the "search" array. For
                        // example, "Ann Lee" becomes ["ann", "lee"]. Surrounding spaces are
                        // trimmed first.
                        publicUserQuery.whereContainsAll("search", Arrays.asList(searchToken.trim().toLowerCase().split("\\s+")));
                        // With search words, matches are sorted by location. Without them, results
                        // are limited to Utils.userSearchRadius() miles around the current user's
                        // "location".
                        publicUserQuery.addAscendingOrder("location");
                    } else {
                        publicUserQuery.whereWithinMiles("location", ParseUser.getCurrentUser().getParseGeoPoint("location"), Utils.userSearchRadius());
                    }
                    baseActivity.showProgressDialog();
                    publicUserQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if(!Utils.handleParseError(getContext(), e)) {
                              // An empty result removes the section, so rows from an earlier
                              // search do not linger.
                              if(objects.isEmpty()) {
                                  adapter.tableMap.removeSection("Other");
                              } else {

                                  // The section is reused if it already exists, so clear() drops
                                  // its old rows before they are rebuilt.
                                  TableMap.TableSection section = adapter.tableMap.addSectionUnique("Other", "Pogo users", 2);
                                  section.clear();
                                  for(ParseObject obj : objects) {
                                      // The selected and pending flags are taken from the state at
                                      // build time. Later taps change only the row view, not this
                                      // data.
                                      section.addCellWithId("contact")
                                              .setTypeId(R.id.invite_cell)
                                              .setData(new InviteCell.DataBuilder()
                                                      .setConnection(obj)
                                                      .setSelected(isSelected(obj))
                                                      .setPending(isPending(obj)));
                                  }
                              }

                          }
                            Utils.hideProgressDialog(baseActivity);
                        }
                    });
                    // Friends are filtered only by search words, with no distance limit, and stay
                    // unfiltered when the search is empty.
                    ParseQuery friendsQuery = ((ParseRole)parseObject).getRelation("users").getQuery();
                    if (!TextUtils.isEmpty(searchToken)) {
                        friendsQuery.whereContainsAll("search", Arrays.asList(searchToken.trim().toLowerCase().split("\\s+")));
                    }

                    Utils.showProgressDialog(baseActivity);

                    friendsQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if(!Utils.handleParseError(getContext(), e)) {
                                if(objects.isEmpty()) {
                                    adapter.tableMap.removeSection("friends");
                                } else {
                                    TableMap.TableSection section = adapter.tableMap.addSectionUnique("friends", "Friends on Pogo", 1);
                                    section.clear();
                                    for (ParseObject obj : objects) {
                                        section.addCellWithId("contact")
                                                .setTypeId(R.id.invite_cell)
                                                .setData(new InviteCell.DataBuilder()
                                                        .setConnection(obj)
                                                        .setSelected(isSelected(obj))
                                                        .setPending(isPending(obj)));
                                    }
                                }
                            }
                            Utils.hideProgressDialog(baseActivity);
                        }
                    });

                }
                // Runs whether or not the role fetch reported an error.
                Utils.hideProgressDialog(baseActivity);

            }
        });


            baseActivity.hideProgressDialog();
        layoutSelected();
    }

    /**
     * Matches by objectId rather than by reference, because restored or fetched copies are
     * different instances from the ones in the rows.
     */
    boolean isSelected(final ParseObject match) {
        return Utils.contains(selected, new Predicate<ParseObject>() {
            public boolean apply(final ParseObject param) {
                return match.getObjectId().equals(param.getObjectId());
            }
        });
    }

    void addSelected(ParseObject match) {
        // Skips objects already present, so repeated taps cannot add duplicates.
        if (!isSelected((match)))
            selected.add(match);
    }

    void removeSelected(final ParseObject match) {
        // Removes the entries whose objectId matches.
        Utils.<ParseObject>remove(selected, new Predicate<ParseObject>() {
            public boolean apply(ParseObject param) {
                return match.getObjectId().equals(param.getObjectId());
            }
        });
    }

    void layoutSelected() {
        // TODO: some kinda visual here
    }

    /**
     * ParseUser rows, which come from the friends relation, are checked through their linked
     * "publicUser" object with one recursive call. A user without one is never pending. Other
     * objects are compared by objectId against `pendingInvites`.
     */
    boolean isPending(final ParseObject obj) {
        if (obj instanceof ParseUser)
            return obj.getParseObject("publicUser") != null && isPending(obj.getParseObject("publicUser"));
        return Utils.contains(pendingInvites, new Predicate<ParseObject>() {
            public boolean apply(final ParseObject param) {
                return obj.getObjectId().equals(param.getObjectId());
            }
        });
    }

    /**
     * Builds the group's full invite list, with existing pending invites first and new selections
     * after. A ParseUser is swapped for its "publicUser" object and skipped if it has none. For
     * example, pending [P1] and selected [U2 (publicUser P2), P3] give [P1, P2, P3].
     */
    void doInvite() {
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        List<ParseObject> invites= new ArrayList<ParseObject>();
        List<ParseObject> newInvites = new ArrayList<>();
        newInvites.addAll(pendingInvites);
        newInvites.addAll(selected);
        for(ParseObject obj : newInvites){
            if(obj instanceof ParseUser) {
                if(obj.getParseObject("publicUser") != null)
                    invites.add(obj.getParseObject("publicUser"));
            } else {
                invites.add(obj);
            }
        }
        group.put("invites", invites);
        baseActivity.showProgressDialog();
        group.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The dialog is hidden before the result is checked, so it closes on failure too.
                baseActivity.hideProgressDialog();
                if (!Utils.handleParseError(getContext(), e)) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Invite sent")
                            .setMessage("Great! We've sent everyone an invite and will notify you when they accept")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Finishes the whole activity rather than popping this
                                    // fragment.
                                    getActivity().finish();
                                }
                            }).show();
                }
            }
        });
    }

}
