/*
 * Shows a group's members as a searchable list, headed by a cell for the group itself. refresh
 * first loads the current user's friends role. It then runs two Parse queries on the group's
 * member relation, one excluding the role's users and one matching them, each narrowed by the
 * search words when there are any. Results build up in the shared members list and statusMap, and
 * layoutContacts redraws the "members" section from them. Each refresh swaps in a new members
 * list, and callbacks compare their captured list with it before adding results. DoSearch
 * refreshes only when the lowercased query changes.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.torratec.pogo.Constants;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GroupMemberSearchFragment extends SearchFragment implements ClickableViewHolder.OnItemClickListener, FragmentInterface {

    /**
     * Set through setGroup before the fragment starts; with no group, refresh only clears the
     * sections.
     */
    ParseObject group;
    /**
     * Last query in lowercase; when empty, the queries get no search filter. Because it starts
     * empty, a first DoSearch("") does not trigger an extra refresh.
     */
    String searchToken = "";
    /**
     * Replaced rather than cleared on each refresh; its identity marks which refresh an async
     * callback belongs to.
     */
    List<ParseObject> members = new ArrayList<>();
    /**
     * Connection status per member, filled only from the non-friends query; other members, such as
     * those from the friends query, are laid out without a status.
     */
    HashMap<ParseObject, Constants.ConnectionStatus> statusMap = new HashMap<>();

    enum SectionOrder {
        ContactsOnPogo,
        PhoneContactsOnPogo,
        GroupMembers,
        PhoneContacts,
        SuggestedContacts,
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter.setOnItemClickListener(this);
        searchText.setHint("Search contacts by name");
        return rootView;
    }

    public void setGroup(ParseObject group) {
        this.group = group;
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void refresh() {
        if (group != null) {
            adapter.tableMap.removeSection("group");
            adapter.tableMap.removeSection("friends");
            TableMap.TableSection section;
            // The group section is rebuilt synchronously, before any query, so the group cell
            // appears while the member queries are still running.
            section = adapter.tableMap.addSection("group", null, 0);
            section.addCellWithId("group")
                    .setTypeId(R.id.invite_cell)
                    .setData(new InviteCell.DataBuilder()
                            .setConnection(group)
                            .setSelected(false));
            section.addSeparator(R.layout.view_separator);
            statusMap = new HashMap<>();

            // A new list here means any callback still pending from an earlier refresh holds a
            // different list and skips its results.
            members = new ArrayList<>();
            final List<ParseObject> requestMembers = members;
            // Group members are split into those outside and inside the user's friends role
            ParseUser parseUser = ParseUser.getCurrentUser();
            // fetchIfNeeded loads the friends role only when its data is not already present; both
            // member queries wait for it because they filter on its users relation.
            parseUser.getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        ParseRole friendsRole = (ParseRole) object;
                        // Capped at 1000 rows, so members beyond that are not shown.
                        ParseQuery q1 = group.getRelation("members").getQuery().setLimit(1000);
                        q1.whereDoesNotMatchQuery("objectId", friendsRole.getRelation("users").getQuery());
                        if (!TextUtils.isEmpty(searchToken)) {
                            // The search text is split on whitespace, and a member matches only if
                            // its "search" array holds every word; for example, "ann lee" requires
                            // both "ann" and "lee".
                            q1.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().split("\\s+")));
                        }
                        Utils.showProgressDialog(getActivity());
                        q1.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> contacts, ParseException e) {
                                if (e == null) {
                                    // Pending invites are fetched for this batch so each contact
                                    // is marked Pending or None; a null result counts as no
                                    // invites.
                                    Utils.getPendingInvitesForConnections(contacts, new Utils.CompletionHandler() {
                                        @Override
                                        public void onComplete(Object result, Object extraData) {
                                            // A later refresh has installed a new members list, so
                                            // this result belongs to an outdated search and is
                                            // dropped.
                                            if (requestMembers != members) {
                                                return;
                                            }
                                            List<ParseObject> pendingInvitesAll = (List<ParseObject>) result;
                                            if (pendingInvitesAll == null) {
                                                pendingInvitesAll = new ArrayList<>();
                                            }
                                            adapter.tableMap.removeSection("members");
                                            adapter.tableMap.addSection("members");
                                            for (ParseObject contact : contacts) {
                                                members.add(contact);
                                                if (Utils.containsPendingInvite(pendingInvitesAll, contact)) {
                                                    statusMap.put(contact, Constants.ConnectionStatus.Pending);
                                                } else {
                                                    statusMap.put(contact, Constants.ConnectionStatus.None);
                                                }
                                            }
                                            layoutContacts();
                                        }
                                    });
                                } else {
                                    Utils.handleParseError(getActivity(), e);
                                }
                                // Runs whether the query succeeded or failed, pairing with the
                                // show call above it.
                                Utils.hideProgressDialog(getActivity());
                            }
                        });

                        // Members in the friends role get a separate "My Contacts" section with a
                        // white header, created only when there are any and the refresh is still
                        // current.
                        ParseQuery q2 = group.getRelation("members").getQuery().setLimit(1000).whereMatchesQuery("user", friendsRole.getRelation("users").getQuery());
                        if (!TextUtils.isEmpty(searchToken)) {
                            q2.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().split("\\s+")));
                        }
                        Utils.showProgressDialog(getActivity());
                        q2.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    if (objects.isEmpty() == false && requestMembers == members) {
                                        TableMap.TableSection tableSection = adapter.tableMap.addSection("friends", "My Contacts", 1);
                                        tableSection.setHeaderType(R.layout.cell_section_header_white);
                                        for (ParseObject object2 : objects) {
                                            members.add(object2);
                                        }
                                    }
                                    layoutContacts();
                                }
                                Utils.hideProgressDialog(getActivity());
                            }
                        });
                    } else {
                        Utils.handleParseError(getActivity(), e);
                    }
                }
            });
        } else {
            // Without a group, every section this fragment adds is removed and the list is redrawn
            // empty.
            adapter.tableMap.removeSection("group");
            adapter.tableMap.removeSection("friends");
            adapter.tableMap.removeSection("members");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    /**
     * Rebuilds the "members" section from scratch in members' insertion order, so it can run after
     * either query finishes without duplicating cells. A status is attached only for members found
     * in statusMap.
     */
    void layoutContacts() {
        adapter.tableMap.removeSection("members");
        TableMap.TableSection section;
        section = adapter.tableMap.addSection("members");
        for (ParseObject member : members) {
            ConnectionView.DataBuilder item = new ConnectionView.DataBuilder()
                    .setConnection(member);
            if (statusMap.containsKey(member)) {
                item.setConnectionStatus(statusMap.get(member));
            }
            section.addCellWithId("contact")
                    .setTypeId(R.id.connection_cell)
                    .setData(item);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {

    }

    @Override
    public void DoSearch(String query) {
        // Compared in lowercase, so an edit that only changes letter case does not start another
        // query.
        query = query.toLowerCase();
        if (query.equals(searchToken) == false) {
            searchToken = query;
            refresh();
        }
    }

    @Override
    public String getTitle() {
        return "Contacts";
    }
}
