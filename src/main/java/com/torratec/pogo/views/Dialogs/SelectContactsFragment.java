/*
 * A full-screen picker from which the user chooses Pogo friends, phone contacts and members of
 * groups, then passes the choice to a listener. After the contacts permission prompt ends, whether
 * or not access is granted, doStart calls DoSearch. DoSearch starts four loaders, and each one
 * fills its own list from Parse or the phone in the background. Each callback then calls
 * layoutContacts, which rebuilds the adapter's table sections from whichever lists are filled.
 * With group set, only that group's members load. Tapping a group opens a nested instance that
 * shares the same selectedContacts object, and dismiss reports any non-empty selection and pops
 * the back stack.
 */
package com.torratec.pogo.views.Dialogs;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Also acts as the SearchText handler, so typed searches arrive through DoSearch, and as the row
 * click listener through onItemClicked.
 */
public class SelectContactsFragment extends Fragment implements ClickableViewHolder.OnItemClickListener, SearchText.SearchHandler {
    protected SearchText searchText;
    NavigationBar navBar;
    /**
     * A group hidden from the group sections; loadGroups matches it by object id.
     */
    ParseObject parentGroup;
    String title = "";
    String actionText = "Done";
    String searchHint = "Search for contacts and groups";

    public void setParentGroup(ParseObject parentGroup) {
        this.parentGroup = parentGroup;
    }

    /**
     * Each constant's ordinal is passed to addSection as that section's order value, so reordering
     * the constants changes the values the table receives.
     */
    enum SectionOrder {
        AltInviteSection,
        ContactsOnPogo,
        PhoneContactsOnPogo,
        GroupMembers,
        CarpoolGroups,
        CommunityGroups,
        PhoneContacts
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setSearchHint(String searchHint) {
        this.searchHint = searchHint;
    }

    /**
     * Receives the selection from dismiss, which calls it only when the selection is non-empty.
     */
    public abstract static class SelectContactsFragmentListener {
        public abstract void gotSelection(Utils.LocalAndPogoContacts contacts);
    }

    public SelectContactsFragmentListener listener;

    protected RecyclerAdapter adapter;


    View groupHeaderView;
    /**
     * Set to null when the member query fails; layoutContacts treats null like an empty list.
     */
    List<ParseObject> groupMembers = new ArrayList<>();
    /**
     * Also null after a failed friends query, which makes resolveDupes return without doing
     * anything and layoutContacts skip the friends section.
     */
    List<ParseObject> pogoFriends = new ArrayList<>();
    List<ParseObject> carpoolGroups = new ArrayList<>();
    List<ParseObject> communityGroups = new ArrayList<>();
    /**
     * The subset of phoneContacts that matches the current search text; it is rebuilt on every
     * search once phoneContacts has loaded.
     */
    Utils.LocalAndPogoContacts filteredContacts;
    /**
     * Stays null until the phone contacts first load, and loadLocalContacts uses that null to
     * decide whether to fetch or to filter.
     */
    Utils.LocalAndPogoContacts phoneContacts;
    Utils.LocalAndPogoContacts selectedContacts = new Utils.LocalAndPogoContacts();
    /**
     * Records compared by objectId in isPending; rows that match show as pending and cannot be
     * toggled.
     */
    List<ParseObject> pendingContacts = new ArrayList<>();
    /**
     * When set, the screen lists only this group's members, and the friend, group and phone
     * loaders return early.
     */
    ParseObject group;



    /**
     * A null argument becomes an empty list, so isPending always searches a list.
     */
    public void setPendingInvites(List<ParseObject> pendingContacts) {
        this.pendingContacts = pendingContacts;
        if (this.pendingContacts == null)
            this.pendingContacts = new ArrayList<>();
    }

    public void setGroup(ParseObject group) {
        this.group = group;
    }

    public Utils.LocalAndPogoContacts getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Both outcomes of the permission prompt call doStart, so the lists load even without contacts
     * access. This runs on every start, so returning to the fragment reloads them.
     */
    @Override
    public void onStart() {
        super.onStart();
        Utils.checkRequestPermission(this.getActivity(), Manifest.permission.READ_CONTACTS, "Read Contacts?", "Pogo would like to read your contacts. This information would be used to show you Pogo users you already know and to allow you to invite people to Pogo.", new Utils.Completion() {
            @Override
            public void onSuccess() {
                doStart();
            }

            @Override
            public void onFailure() {
                doStart();
            }
        });
    }


    /**
     * Only selectedContacts.pogoUsers is written; the localContacts part of the selection is not
     * in the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", title);
        outState.putString("searchHint", searchHint);
        outState.putString("actionText", actionText);
        outState.putSerializable("pendingContacts", Utils.serializeParseObjects(pendingContacts));
        outState.putSerializable("selectedContacts", Utils.serializeParseObjects(selectedContacts.pogoUsers));
    }

    /**
     * The cancel button clears selectedContacts before calling this, so cancelling never reaches
     * the listener. The back stack is popped in every case.
     */
    void dismiss() {
        if (!selectedContacts.isEmpty() && listener != null) {
            listener.gotSelection(selectedContacts);
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Selected users restored from saved state are fetched again so their fields are filled before
     * cells use them. The search starts only inside the fetch callback, and a null result leaves
     * the selection empty.
     */
    void doStart() {
        if (selectedContacts != null && selectedContacts.pogoUsers != null && !selectedContacts.pogoUsers.isEmpty()) {
            final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
            baseActivity.showProgressDialog();
            ParseObject.fetchAllInBackground(selectedContacts.pogoUsers, new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    selectedContacts.pogoUsers = objects == null ? new ArrayList<ParseObject>() : objects;
                    DoSearch(null);
                    baseActivity.hideProgressDialog();
                }
            });
        } else
            DoSearch(null);
    }

    /**
     * Builds the list, search box and buttons. Values restored from the bundle override anything
     * passed to the setters beforehand.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_invite, container, false);

        adapter = new RecyclerAdapter(getActivity());
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recycler);
        rv.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        //Restore saved state
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            searchHint = savedInstanceState.getString("searchHint");
            actionText = savedInstanceState.getString("actionText");
            pendingContacts = Utils.deserializeParseObjects((List) savedInstanceState.getSerializable("pendingContacts"));
            List<ParseObject> selectedUsers = Utils.deserializeParseObjects((List) savedInstanceState.getSerializable("selectedContacts"));
            // Restored users are added one by one into the existing selection object, so anything
            // already in it is kept.
            for (ParseObject selected : selectedUsers) {
                selectedContacts.add(selected);
            }
        }

        //Setup UI
        searchText = (SearchText) root.findViewById(R.id.searchText);
        searchText.setHint(searchHint);
        searchText.setSearchHandler(this);

        //Setup nav bar
        navBar = (NavigationBar) root.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Cancel
                selectedContacts = new Utils.LocalAndPogoContacts();
                dismiss();
            }
        });

        navBar.btnRight.setText(actionText);
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Done
                dismiss();
            }
        });
        // The right nav button stays hidden, and btnDone below shows the same action text and
        // calls dismiss.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText(title);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reruns the last search token. The spinner stops at once, and the loaders
                // show their own progress dialog.
                DoSearch(searchText.getLastToken());
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        TextView btnDone = (TextView) root.findViewById(R.id.btnDone);
        btnDone.setText(actionText);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Load group header
        groupHeaderView = root.findViewById(R.id.groupHeaderView);

        return root;
    }

    /**
     * Friends are the "users" relation of the current user's friendsRole, which is fetched first
     * if only a pointer is held. Does nothing when a group is set.
     */
    void loadFriends(final String text) {
        if (group != null)
            return;
        final BaseActivity activity = Utils.getBaseActivity(getContext());
        activity.showProgressDialog();
        ParseObject friendsRole = ParseUser.getCurrentUser().getParseObject("friendsRole");

        friendsRole.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (Utils.handleParseError(getContext(), e)) {
                    activity.hideProgressDialog();
                    return;
                }

                ParseRole role = (ParseRole) parseObject;
                ParseRelation relation = role.getRelation("users");
                ParseQuery query = relation.getQuery();
                // The search text is lowercased and split on whitespace, and every word must be in
                // the "search" array: "Ann  Lee" becomes ["ann", "lee"].
                if (!TextUtils.isEmpty(text))
                    query.whereContainsAll("search", Arrays.asList(text.toLowerCase().split("\\s+")));
                activity.showProgressDialog();
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e != null)
                            pogoFriends = null;
                        else pogoFriends = objects;
                        // Duplicates are removed from phoneContacts before layout, so a friend is
                        // not also listed as a phone contact.
                        resolveDupes();
                        layoutContacts();
                        activity.hideProgressDialog();
                    }
                });
                activity.hideProgressDialog();
            }
        });
    }

    /**
     * Loads the groups whose members include the current user, with their theme, optionally
     * filtered by the same word search as friends.
     */
    void loadGroups(final String text) {
        if (group != null)
            return;
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());

        final ParseQuery qGroup = ParseQuery.getQuery("Group").whereEqualTo("members", ParseUser.getCurrentUser()).include("theme");
        if (!TextUtils.isEmpty(text)) {
            // This query trims the text before splitting, so leading spaces do not yield an empty
            // first word.
            qGroup.whereContainsAll("search", Arrays.asList(text.toLowerCase().trim().split("\\s+")));
        }
        baseActivity.showProgressDialog();
        qGroup.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> groups, ParseException e) {
                // Both lists are reset before the error check, so a failed query clears both group
                // sections.
                carpoolGroups = new ArrayList<>();
                communityGroups = new ArrayList<>();

                if (e == null) {
                    for (ParseObject group : groups) {
                        // Skips groups whose count is 1 and the parent group.
                        if (group.getInt("count") == 1 || parentGroup != null && parentGroup.getObjectId().equals(group.getObjectId()))
                            continue;
                        // A group with type 1 goes to the community section; any other value goes
                        // to carpool.
                        if (group.getInt("type") == 1) {
                            communityGroups.add(group);
                        } else carpoolGroups.add(group);
                    }
                }
                layoutContacts();
                baseActivity.hideProgressDialog();
            }
        });
    }

    /**
     * Runs in two passes. The first call loads phoneContacts and then calls itself with the same
     * text, which reaches the else branch and filters. On error, phoneContacts stays null and the
     * next search tries again.
     */
    void loadLocalContacts(final String text) {
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        if (group != null)
            return;
        if (phoneContacts == null) {
            baseActivity.showProgressDialog();
            Utils.getLocalAndPogoContacts(getActivity(), new Utils.CompletionHandler<Utils.LocalAndPogoContacts>() {
                @Override
                public void onComplete(Utils.LocalAndPogoContacts object, Object error) {
                    if (error == null) {
                        phoneContacts = object;
                        resolveDupes();
                        if (phoneContacts != null)
                            loadLocalContacts(text);
                    }
                    baseActivity.hideProgressDialog();
                }
            });
        } else {
            // The filter works on the whole cached list, so clearing the search shows every
            // contact again without another load.
            filteredContacts = Utils.searchContacts(phoneContacts, text);
            layoutContacts();
        }
    }

    /**
     * Fetches the group again, then reads at most 1000 members from its "members" relation,
     * leaving out the current user. Does nothing when no group is set.
     */
    void loadGroupMembers(final String text) {
        if (group == null)
            return;
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        baseActivity.showProgressDialog();
        this.group.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject parseObject, ParseException e) {
                ParseQuery query = group.getRelation("members").getQuery();
                query.setLimit(1000);
                if (!TextUtils.isEmpty(text))
                    query.whereContainsAll("search", Arrays.asList(text.toLowerCase().split("\\s+")));
                baseActivity.showProgressDialog();
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // Null on error, with the current user removed on success, so a group
                        // whose only member is the user gives an empty list and no section.
                        groupMembers = null;
                        if (e == null) {
                            groupMembers = new ArrayList<>();
                            for (ParseObject contact : objects) {
                                if (!Utils.areSameUser(contact, ParseUser.getCurrentUser()))
                                    groupMembers.add(contact);
                            }
                        }
                        layoutContacts();
                        baseActivity.hideProgressDialog();
                    }
                });
                // Runs with whatever groupMembers holds before the member query returns; the query
                // callback lays out again with the new list.
                layoutContacts();
                baseActivity.hideProgressDialog();
            }
        });
    }

    /**
     * Edits phoneContacts in place. Since filteredContacts is derived from it later, removed
     * friends also leave search results.
     */
    void resolveDupes() {
        if (phoneContacts == null || pogoFriends == null)
            return;
        for (ParseObject connection : pogoFriends) {
            if (phoneContacts.contains(connection)) {
                phoneContacts.remove(connection);
            }
        }
    }

    /**
     * Each section is removed and then added again only if its list is non-empty, so a list that
     * shrinks to nothing also removes its section. The two phone sections are touched only once
     * filteredContacts exists.
     */
    void layoutContacts() {
        adapter.tableMap.removeSection("phoneContactsOnPogo");
        if (filteredContacts != null) {
            if (pogoFriends != null) {
                // Drops phone matches who are already Pogo friends, using a deep user comparison,
                // so each person appears in one section.
                filteredContacts.pogoUsers = Utils.filter(filteredContacts.pogoUsers, new Predicate<ParseObject>() {
                    @Override
                    public boolean apply(ParseObject parseObject) {
                        return !Utils.containsParseObjectDeepCheckUser(pogoFriends, parseObject);
                    }
                });
            }
            if (!filteredContacts.pogoUsers.isEmpty()) {
                Utils.sortParseObjects(filteredContacts.pogoUsers);
                TableMap.TableSection pogoContactsSection = adapter.tableMap.addSection("phoneContactsOnPogo", "Contacts Already On Pogo", SectionOrder.PhoneContactsOnPogo.ordinal());
                pogoContactsSection.setHeaderType(R.id.section_header_white);
                for (ParseObject contact : filteredContacts.pogoUsers) {
                    // Selected and pending marks are read from selectedContacts and
                    // pendingContacts at layout time, so a relayout shows the current state.
                    pogoContactsSection.addCellWithId("contactOnPogo").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(contact).setSelected(selectedContacts.contains(contact)).setPending(isPending(contact)));
                }
                pogoContactsSection.addSeparator(R.layout.cell_section_separator_small);
            }
            adapter.tableMap.removeSection("phoneContacts");
            if (!filteredContacts.localContacts.isEmpty()) {
                Utils.sortLocalContacts(filteredContacts.localContacts);
                TableMap.TableSection phoneContactsSection = adapter.tableMap.addSection("phoneContacts", "My Phone Contacts", SectionOrder.PhoneContacts.ordinal());
                phoneContactsSection.setHeaderType(R.id.section_header_white);
                for (Utils.LocalContact contact : filteredContacts.localContacts) {
                    phoneContactsSection.addCellWithId("phoneContact").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(contact).setSelected(selectedContacts.contains(contact)));
                }
                phoneContactsSection.addSeparator(R.layout.cell_section_separator_small);
            }
        }
        adapter.tableMap.removeSection("myconnections");
        if (pogoFriends != null && !pogoFriends.isEmpty()) {
            Utils.sortParseObjects(pogoFriends);
            TableMap.TableSection myConnectionsSection = adapter.tableMap.addSection("myconnections", "Pogo friends", SectionOrder.ContactsOnPogo.ordinal());
            myConnectionsSection.setHeaderType(R.id.section_header_white);
            for (ParseObject contact : pogoFriends) {
                myConnectionsSection.addCellWithId("contact").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(contact).setSelected(selectedContacts.contains(contact)).setPending(isPending(contact)));
            }

            myConnectionsSection.addSeparator(R.layout.cell_section_separator_small);

        }

        adapter.tableMap.removeSection("mycarpoolgroups");
        if (carpoolGroups != null && !carpoolGroups.isEmpty()) {
            Utils.sortParseObjects(carpoolGroups);
            TableMap.TableSection myCarpoolGroupsSection = adapter.tableMap.addSection("mycarpoolgroups", "My Carpool Groups", SectionOrder.CarpoolGroups.ordinal());
            myCarpoolGroupsSection.setHeaderType(R.id.section_header_white);
            for (ParseObject group : carpoolGroups) {
                myCarpoolGroupsSection.addCellWithId("group").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(group).setSelected(selectedContacts.contains(group)));
            }
            myCarpoolGroupsSection.addSeparator(R.layout.cell_section_separator_small);
        }
        adapter.tableMap.removeSection("communityGroups");
        if (communityGroups != null && !communityGroups.isEmpty()) {
            Utils.sortParseObjects(communityGroups);
            TableMap.TableSection communityGroupsSection = adapter.tableMap.addSection("communityGroups", "My Community Groups", SectionOrder.CommunityGroups.ordinal());
            communityGroupsSection.setHeaderType(R.id.section_header_white);
            for (ParseObject group : communityGroups) {
                communityGroupsSection.addCellWithId("group").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(group).setSelected(selectedContacts.contains(group)));
            }
            communityGroupsSection.addSeparator(R.layout.cell_section_separator_small);
        }
        adapter.tableMap.removeSection("groupMembers");
        if (groupMembers != null && !groupMembers.isEmpty()) {
            Utils.sortParseObjects(groupMembers);
            // This section has no title; when a group is set, the separate header view shows the
            // group's photo, name and count.
            TableMap.TableSection contactsOnPogoSection = adapter.tableMap.addSection("groupMembers", null, SectionOrder.GroupMembers.ordinal());
            if (group != null) {
                groupHeaderView.setVisibility(View.VISIBLE);
                ConnectionImageView imgPhoto = (ConnectionImageView) groupHeaderView.findViewById(R.id.imgPhoto);
                imgPhoto.setData(group);
                groupHeaderView.findViewById(R.id.imgPhoto).setClickable(false);
                TextView lblTitle = (TextView) groupHeaderView.findViewById(R.id.lblTitle);
                lblTitle.setText(group.getString("name"));
                TextView lblDetails = (TextView) groupHeaderView.findViewById(R.id.lblDetails);
                // A count of 1 shows "1 Member"; a count of 3 shows "3 Members".
                lblDetails.setText("" + group.getInt("count") + (group.getInt("count") == 1 ? " Member" : " Members"));
            }
            for (ParseObject contact : groupMembers) {
                contactsOnPogoSection.addCellWithId("contact").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(contact).setSelected(selectedContacts.contains(contact)).setPending(isPending(contact)));
            }
            contactsOnPogoSection.addSeparator(R.layout.cell_section_separator_small);
        }
        // Tells the adapter to redraw everything, because sections may have been added or removed
        // above.
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignores cells that are not invite cells and header cells. Group cells open a member picker,
     * and other cells toggle their selection.
     */
    @Override
    public void onItemClicked(int index, ClickableViewHolder viewHolder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(index);
        if (!(cell.data instanceof InviteCell.DataBuilder))
            return;
        if ("header".equals(cell.id))
            return;
        Object selected = ((InviteCell.DataBuilder) adapter.tableMap.getCell(index).data).getConnection();
        if ("group".equals(cell.id) && selected instanceof ParseObject) {
            SelectContactsFragment matchDialog = new SelectContactsFragment();
            matchDialog.setGroup((ParseObject) selected);
            // The same object is assigned, not a copy, so picks made in the nested picker already
            // show in this one's selection.
            matchDialog.selectedContacts = selectedContacts;
            matchDialog.setPendingInvites(pendingContacts);
            matchDialog.setTitle("Select group members");
            matchDialog.setActionText("Done");
            matchDialog.setSearchHint("Search group members");
            matchDialog.listener = new SelectContactsFragmentListener() {
                @Override
                public void gotSelection(Utils.LocalAndPogoContacts contacts) {
                    // Redraws this list so the check marks show the picks made in the nested
                    // picker.
                    layoutContacts();
                }
            };
            // Added to the back stack, so the nested dismiss pops back to this fragment.
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, matchDialog, "groupMembers").addToBackStack(null).commit();
            return;
        }

        // A pending contact cannot be selected or deselected.
        boolean pending = ((InviteCell.DataBuilder) adapter.tableMap.getCell(index).data).isPending();
        if (pending)
            return;

        // The cell data is updated in place, and notifyItemChanged redraws only that row instead
        // of rebuilding the sections.
        if (selectedContacts.contains(selected)) {
            selectedContacts.remove(selected);
            ((InviteCell.DataBuilder) adapter.tableMap.getCell(index).data).setSelected(false);
        } else {
            selectedContacts.add(selected);
            ((InviteCell.DataBuilder) adapter.tableMap.getCell(index).data).setSelected(true);
        }

        adapter.notifyItemChanged(index);
    }

    /**
     * A null text means no filter. With a group set only loadGroupMembers does work; without one,
     * the other three loaders run.
     */
    @Override
    public void DoSearch(String text) {
        adapter.tableMap.removeSection("altInvites");

        loadGroupMembers(text);
        loadFriends(text);
        loadGroups(text);
        loadLocalContacts(text);
    }

    /**
     * A ParseUser is checked through its "publicUser" pointer; other objects match when any
     * pending record has the same objectId, for example a user whose publicUser id equals a
     * pending record's id.
     */
    boolean isPending(final ParseObject contact) {
        if (contact instanceof ParseUser) {
            return isPending(contact.getParseObject("publicUser"));
        }

        return Utils.contains(pendingContacts, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject parseObject) {
                return contact.getObjectId().equals(parseObject.getObjectId());
            }
        });
    }
}
