/*
 * Builds a sectioned contact list for the current user from several sources and redraws it
 * whenever any source arrives. Starting or searching calls refresh, which asks for contacts
 * permission, empties the friend and suggestion lists, loads phone contacts once, then fetches the
 * user's friends role and starts queries for groups, matching or nearby Pogo users, and friends.
 * Each result triggers layoutContacts, which looks up pending invites for the people involved and
 * rebuilds every table section. The lowercased search text is shared state, and query results
 * started for an older search text are ignored.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Constants;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsSearchFragment extends SearchFragment implements ClickableViewHolder.OnItemClickListener, FragmentInterface {
    /**
     * Section switches set from layout attributes in onInflate: showConnections gates the Pogo
     * friends section, showPhoneContacts gates the invite section, and showGroupMembers decides
     * whether the group query runs.
     */
    boolean showConnections = true;
    boolean showGroupMembers = false;
    boolean showPhoneContacts = true;

    /**
     * Last search text, lowercased by DoSearch; empty means no text filter, so suggestions fall
     * back to users within the search radius of the current user's location.
     */
    String searchToken = "";

    List<ParseObject> groups = new ArrayList<>();
    /**
     * Flat list in which each Group object is followed by its member objects; layoutContacts turns
     * each Group into its own section.
     */
    List<ParseObject> groupsAndMembers = new ArrayList<>();
    /**
     * Results of the people queries; refresh replaces both with empty lists, so the null guard in
     * layoutContacts passes and a discarded stale result leaves them empty.
     */
    List<ParseObject> suggestedContacts = new ArrayList<>();
    List<ParseObject> myPogoFriends = new ArrayList<>();
    /**
     * Phone contacts split into local contacts not on Pogo and matching Pogo users; loaded once
     * and reused by later refreshes.
     */
    Utils.LocalAndPogoContacts phoneContacts;

    /**
     * Ordinals are passed as the section order to addSection: ContactsOnPogo 0,
     * PhoneContactsOnPogo 1, GroupMembers 2, PhoneContacts 3, SuggestedContacts 4.
     */
    enum SectionOrder {
        ContactsOnPogo,
        PhoneContactsOnPogo,
        GroupMembers,
        PhoneContacts,
        SuggestedContacts
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Item clicks are routed back to onItemClicked in this class.
        this.adapter.setOnItemClickListener(this);
        this.searchText.setHint("Search contacts by name");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void refresh() {
        // Granted and refused outcomes take the same path: the two people lists are reset and
        // loading continues either way.
        Utils.checkRequestPermission(
                getActivity(),
                "android.permission.READ_CONTACTS",
                "Read Contacts?",
                "Pogo would like to read your contacts. This information is used to show you Pogo users you already know.",
                new Utils.Completion() {
                    @Override
                    public void onSuccess() {
                        myPogoFriends = new ArrayList<>();
                        suggestedContacts = new ArrayList<>();
                        loadLocalContacts();
                    }

                    @Override
                    public void onFailure() {
                        myPogoFriends = new ArrayList<>();
                        suggestedContacts = new ArrayList<>();
                        loadLocalContacts();
                    }
                }
        );
    }


    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Attributes are read by index within the ContactsSearchFragment styleable, so indices 0
        // to 2 must follow its declared order; the defaults mirror the field initialisers.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ContactsSearchFragment);
        this.showConnections = ta.getBoolean(0, true);
        this.showGroupMembers = ta.getBoolean(1, false);
        this.showPhoneContacts = ta.getBoolean(2, true);
        ta.recycle();
    }

    @Override
    public void DoSearch(String text){
        // Lowercasing makes the comparison case-insensitive: typing "Ann" after "ann" returns
        // early without a new query.
        String newText = text.toLowerCase();
        if (newText.equals(searchToken)) return;

        this.searchToken = newText;
        refresh();
    }

    void loadConnections() {
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        // Captures the search text at request time; the callbacks compare it with the current
        // searchToken so a slower reply for an earlier search cannot overwrite newer results.
        final String token = searchToken;
        Utils.showProgressDialog(baseActivity);

        // The role holds the current user's friends in its users relation; it is fetched only if
        // not already loaded.
        ParseUser.getCurrentUser().getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject role, ParseException e) {
                // If the friends role cannot be fetched, no query runs; a message is shown and the
                // layout is rebuilt from the cleared lists.
                if (e == null) {
                    // Groups of type 1 that the current user belongs to, with admin and theme
                    // included and sorted by name; this query ignores the search text.
                    if (showGroupMembers == true){
                        groupsAndMembers = new ArrayList<>();

                        groups = new ArrayList<>();
                        Utils.showProgressDialog(baseActivity);
                        ParseQuery.getQuery("Group")
                                .whereEqualTo("type", 1)
                                .whereEqualTo("members", ParseUser.getCurrentUser())
                                .include("admin")
                                .include("theme")
                                .addAscendingOrder("name")
                                .findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> rspObjects, ParseException e) {
                                        groups = rspObjects;
                                        if (groups == null) {
                                            groups = new ArrayList<>();
                                        }
                                        layoutContacts();
                                        Utils.hideProgressDialog(baseActivity);
                                    }
                                });

                    }

                    // Candidates are phone-verified public profiles other than the current user
                    // and not already in the friends role.
                    ParseQuery<ParseObject> pogoUserQuery = ParseQuery.getQuery("PublicUser")
                            .whereEqualTo("phoneVerified", true)
                            .whereNotEqualTo("user", ParseUser.getCurrentUser());
                            pogoUserQuery.whereDoesNotMatchQuery("user", ((ParseRole)role).getRelation("users").getQuery());

                    if (!TextUtils.isEmpty(searchToken)) {
                        // Each whitespace-separated word must appear in the profile's search
                        // array: "ann lee" becomes ["ann", "lee"] and matches only profiles
                        // containing both.
                        pogoUserQuery.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().split("\\s+")));
                        pogoUserQuery.addAscendingOrder("location");
                    } else {
                        // With no search text, results are limited to users within
                        // Utils.userSearchRadius() miles of the current user's stored location.
                        pogoUserQuery.whereWithinMiles("location", ParseUser.getCurrentUser().getParseGeoPoint("location"), Utils.userSearchRadius());
                    }

                    Utils.showProgressDialog(baseActivity);
                    pogoUserQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> rspObjects, ParseException e) {
                            // On error or a stale token the list is left as it was, which after
                            // refresh is the empty list.
                            if (e == null && token.equals(searchToken)) {
                                suggestedContacts = rspObjects;
                            }
                            if (suggestedContacts == null) {
                                suggestedContacts = new ArrayList<>();
                            }
                            layoutContacts();
                            Utils.hideProgressDialog(baseActivity);
                        }
                    });

                    // Friends are the role's users, narrowed by the same word rule when search
                    // text is present.
                    ParseRelation<ParseObject> rel = ((ParseRole)role).getRelation("users");
                    ParseQuery<ParseObject> q = rel.getQuery();
                    if (!TextUtils.isEmpty(searchToken))
                        q.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().split("\\s+")));

                    Utils.showProgressDialog(baseActivity);
                    q.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null && token.equals(searchToken)) {
                                myPogoFriends = objects;
                            }
                            if (myPogoFriends == null) {
                                myPogoFriends = new ArrayList<>();
                            }
                            // Each of the up to three callbacks redraws with whatever has arrived
                            // so far, so the list fills in progressively.
                            layoutContacts();
                            Utils.hideProgressDialog(baseActivity);
                        }
                    });

                } else {
                    // On fetch failure the error is shown and the view is redrawn from the lists
                    // as refresh left them.
                    Utils.handleParseError(baseActivity, e);
                    layoutContacts();
                }
                Utils.hideProgressDialog(baseActivity);
            }
        });
    }

    void layoutContacts() {
        if (myPogoFriends == null || suggestedContacts == null)
            return;

        // Collects everyone who may get a connection-status badge (suggested users, group members
        // and phone contacts that are Pogo users) so pending invites are fetched in one call.
        List<ParseObject> pogoUsersToSearchRoles = new ArrayList<>();
        for (ParseObject u : suggestedContacts) {
            pogoUsersToSearchRoles.add(u);
        }
        for (ParseObject o : groupsAndMembers) {
            if (!o.getClassName().equals("Group")) {
                pogoUsersToSearchRoles.add(o);
            }
        }
        Utils.LocalAndPogoContacts filteredContacts = null;
        if (phoneContacts != null) {
            // Phone contacts are filtered locally by the search text rather than queried again.
            filteredContacts = Utils.searchContacts(phoneContacts, searchToken);
            for (ParseObject u : filteredContacts.pogoUsers) {
                pogoUsersToSearchRoles.add(u);
            }
        }

        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        // Substitutes an empty contact set when phone contacts are not loaded, so the section code
        // below can read it without checks.
        final Utils.LocalAndPogoContacts lpContacts = filteredContacts != null ? filteredContacts : new Utils.LocalAndPogoContacts();
        Utils.showProgressDialog(baseActivity);
        Utils.getPendingInvitesForConnections(pogoUsersToSearchRoles, new Utils.CompletionHandler() {
            @Override
            public void onComplete(Object result, Object error) {
                List<ParseObject> pendingInvites = (List<ParseObject>) result;
                if (pendingInvites == null)
                    pendingInvites = new ArrayList<>();

                // Each section is removed before being re-added, so a source that has become empty
                // disappears instead of keeping old rows.
                adapter.tableMap.removeSection("myconnections");
                if (showConnections && !myPogoFriends.isEmpty()) {
                    TableMap.TableSection section = adapter.tableMap.addSection("myconnections", "Pogo friends", ContactsSearchFragment.SectionOrder.ContactsOnPogo.ordinal()).setHeaderType(R.id.section_header_white);
                    for (ParseObject user : myPogoFriends) {
                        section.addCellWithId("contact").setTypeId(R.id.connection_cell).setData(new ConnectionView.DataBuilder().setConnection(user));
                    }
                    section.addSeparator(R.layout.cell_section_separator_small);
                }

                adapter.tableMap.removeSection("phonecontacts");
                // Phone contacts not on Pogo; their row's button sends an invite.
                if (showPhoneContacts && !lpContacts.localContacts.isEmpty()) {
                    TableMap.TableSection section = adapter.tableMap.addSection("phonecontacts", "Invite Phone Contacts", ContactsSearchFragment.SectionOrder.PhoneContacts.ordinal()).setHeaderType(R.id.section_header_white);
                    for (Utils.LocalContact contact : lpContacts.localContacts) {
                        section.addCellWithId("contact").setTypeId(R.id.connection_cell).setData(new ConnectionView.DataBuilder().setConnection(contact));
                    }
                    section.addSeparator(R.layout.cell_section_separator_small);
                }

                if (lpContacts != null && lpContacts.pogoUsers != null) {
                    // Users already among Pogo friends are dropped so a friend is not listed here
                    // as well.
                    List<ParseObject> filteredLocalUsers = new ArrayList<>();
                    for (ParseObject user : lpContacts.pogoUsers) {
                        if (!listContainsContact(myPogoFriends, user)) {
                            filteredLocalUsers.add(user);
                        }
                    }

                    // Phone contacts that are Pogo users but not yet Pogo friends
                    adapter.tableMap.removeSection("phonecontactsonpogo");
                    if (!filteredLocalUsers.isEmpty()) {
                        TableMap.TableSection section = adapter.tableMap.addSection("phonecontactsonpogo", "My Phone Contacts On Pogo", ContactsSearchFragment.SectionOrder.PhoneContactsOnPogo.ordinal()).setHeaderType(R.id.section_header_white);
                        for (ParseObject user : filteredLocalUsers) {
                            // Rows show Pending when a pending invite exists for that user,
                            // otherwise None.
                            section.addCellWithId("contact").setTypeId(R.id.connection_cell).setData(new ConnectionView.DataBuilder().setConnection(user).setConnectionStatus(Utils.containsPendingInvite(pendingInvites, user) ? Constants.ConnectionStatus.Pending : Constants.ConnectionStatus.None));
                        }
                        section.addSeparator(R.layout.cell_section_separator_small);
                    }

                }

                // Removes in place any suggestions already shown as friends or phone contacts;
                // after a removal i is decremented so the shifted element is checked: with [A, B,
                // C] and A a friend, A is removed and index 0 is checked again, now B.
                for(int i= 0;i< suggestedContacts.size();i++){
                    if(listContainsContact(myPogoFriends, suggestedContacts.get(i)) || listContainsContact(lpContacts.pogoUsers, suggestedContacts.get(i))){
                        suggestedContacts.remove(i);
                        i--;
                    }
                }

                adapter.tableMap.removeSection("suggested");

                if (!suggestedContacts.isEmpty()) {
                    TableMap.TableSection section = adapter.tableMap.addSection("suggested", "People you may know", ContactsSearchFragment.SectionOrder.SuggestedContacts.ordinal()).setHeaderType(R.id.section_header_white);
                    for (ParseObject user : suggestedContacts) {
                        section.addCellWithId("contact").setTypeId(R.id.connection_cell).setData(new ConnectionView.DataBuilder().setConnection(user).setConnectionStatus(Utils.containsPendingInvite(pendingInvites, user) ? Constants.ConnectionStatus.Pending : Constants.ConnectionStatus.None));
                    }
                    section.addSeparator(R.layout.cell_section_separator_small);
                }

                // Clears every section stored under the key before rebuilding.
                adapter.tableMap.removeAllSections("groups");
                if (!groups.isEmpty()) {
                    final String key = "groups";
                    TableMap.TableSection section = adapter.tableMap.addSection(key, "Community Groups", ContactsSearchFragment.SectionOrder.GroupMembers.ordinal());
                    section.setHeaderType(R.id.section_header_white);
                    for (ParseObject group : groups) {
                        section.addCellWithId("group").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(group).setSelected(false));
                    }
                    section.addSeparator(R.layout.cell_section_separator_small);
                }

                adapter.tableMap.removeAllSections("groupsandmembers");
                if (!groupsAndMembers.isEmpty()) {
                    final String key = "groupsandmembers";
                    TableMap.TableSection section = null;

                    // Each Group starts a new section with its invite cell, a separator and a
                    // members header; the non-Group objects after it become contact rows in that
                    // section, so the list must begin with a Group.
                    for (ParseObject g : groupsAndMembers) {
                        if (g.getClassName().equals("Group")) {
                            if (section != null) {
                                // Closes the previous group's section before opening the next.
                                section.addSeparator(R.layout.cell_section_separator_small);
                            }
                            section = adapter.tableMap.addSection(key, null, ContactsSearchFragment.SectionOrder.GroupMembers.ordinal());
                            section.addCellWithId("groupheader").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(g).setSelected(false));
                            section.addSeparator(R.layout.view_separator);
                            section.addCellWithId("membersheader").setTypeId(R.id.custom_view_cell).setData(new CustomViewCell.DataBuilder().setViewLayout(R.layout.view_group_member_header));
                        } else {
                            section.addCellWithId("contact").setTypeId(R.id.connection_cell).setData(new ConnectionView.DataBuilder().setConnection(g).setConnectionStatus(Utils.containsPendingInvite(pendingInvites, g) ? Constants.ConnectionStatus.Pending : Constants.ConnectionStatus.None));
                        }
                    }
                    if (section != null) {
                        section.addSeparator(R.layout.cell_section_separator_small);
                    }
                }

                // One notify after all sections change, so the adapter redraws once per layout
                // pass.
                adapter.notifyDataSetChanged();

                Utils.hideProgressDialog(baseActivity);
            }
        });
    }

    void loadLocalContacts() {
        // Phone contacts are fetched only the first time; loadConnections runs from here only
        // after an error-free, non-null result.
        if (phoneContacts == null) {
            final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
            Utils.showProgressDialog(baseActivity);
            Utils.getLocalAndPogoContacts(baseActivity, new Utils.CompletionHandler<Utils.LocalAndPogoContacts>() {
                @Override
                public void onComplete(Utils.LocalAndPogoContacts contacts, Object error) {
                    if (error == null) {
                        phoneContacts = contacts;
                        if (phoneContacts != null) {
                            loadConnections();
                        }
                    }
                    Utils.hideProgressDialog(baseActivity);
                }
            });
        } else {
            loadConnections();
        }
    }

    /**
     * Linear scan comparing with Utils.areSameUser; returns true at the first match and false for
     * an empty list.
     */
    boolean listContainsContact(List<ParseObject> list, ParseObject contact){
        for (ParseObject c: list) {
            if (Utils.areSameUser(contact, c))
                return true;
        }
        return false;
    }

    @Override
    public String getTitle(){
        return "Contacts";
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
    }
}
