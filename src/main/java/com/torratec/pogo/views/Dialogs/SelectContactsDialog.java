/*
 * Full-screen dialog for choosing people and groups to invite. The list shows Pogo friends, phone
 * contacts already on Pogo, plain phone contacts, carpool groups and community groups; when a
 * group is set, it shows only that group's members instead. onStart asks for contact permission
 * and calls doStart whatever the answer, and doStart ends by calling DoSearch. DoSearch starts the
 * four loaders, and each one fetches in the background and then calls layoutContacts to rebuild
 * its sections from the shared list fields. Taps toggle entries in selectedContacts, and callers
 * read the result through getSelectedContacts after the dialog is dismissed.
 */
package com.torratec.pogo.views.Dialogs;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.InviteCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectContactsDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener, SearchText.SearchHandler {

    /**
     * Holds the tableMap of keyed sections; layoutContacts removes and re-adds each section by
     * key, so a section can be rebuilt without clearing the others.
     */
    protected RecyclerAdapter adapter;

    protected SearchText searchText;

    NavigationBar navBar;

    /**
     * Every contact read from the device, loaded once. It stays null until a load succeeds, and a
     * non-null value is what switches loadLocalContacts from fetching to filtering.
     */
    Utils.LocalAndPogoContacts phoneContacts;

    /**
     * Result of searching phoneContacts with the current token; layoutContacts prunes its
     * pogoUsers list in place.
     */
    Utils.LocalAndPogoContacts filteredContacts;

    /**
     * Members of group other than the current user; set to null when the member query fails, which
     * hides the member section.
     */
    List<ParseObject> groupMembers = new ArrayList<>();

    /**
     * Users in the current user's friends role; null after a failed query, which also makes
     * resolveDupes return early.
     */
    List<ParseObject> pogoFriends = new ArrayList<>();

    /**
     * Groups from loadGroups whose type is not 1; replaced with a fresh list on every load.
     */
    List<ParseObject> carpoolGroups = new ArrayList<>();

    List<ParseObject> communityGroups= new ArrayList<>();

    /**
     * When set, only loadGroupMembers does any work; the friend, group and contact loaders return
     * at once.
     */
    ParseObject group;

    /**
     * Current selection; taps toggle it, nested group dialogs add to it, and the Cancel button
     * swaps it back to initialContacts.
     */
    Utils.LocalAndPogoContacts selectedContacts = new Utils.LocalAndPogoContacts();

    /**
     * The object passed to initWithSelectedContacts. Cancel restores it, and it is filtered out of
     * the lists when showInitialContacts is false.
     */
    Utils.LocalAndPogoContacts initialContacts = new Utils.LocalAndPogoContacts();

    /**
     * Shown as the altInvites section only while it is non-null; doStart writes the group access
     * code into its lblCode label.
     */
    View altOptionsView;

    View btnEmail;

    View btnMsg;

    View btnCopy;

    /**
     * Group the invitation is for: its codeEnabled flag triggers the access-code lookup, its
     * visible flag gates the alt-invite section, and it is left out of the group lists.
     */
    ParseObject parentGroup;

    boolean hideNavBar = false;

    boolean hideActionButton = false;

    String title = "";

    /**
     * When false, layoutContacts strips every member of initialContacts from the friend, member
     * and phone-contact lists before showing them.
     */
    boolean showInitialContacts = true;

    /**
     * The ordinal of each constant is passed as the third argument of addSection, so reordering
     * the constants changes the value each section receives.
     */
    enum SectionOrder {
        AltInviteSection,
        ContactsOnPogo,
        PhoneContactsOnPogo,
        GroupMembers,
        CarpoolGroups,
        CommunityGroups,
        PhoneContacts,
    }


    public void setHideNavBar(boolean hideNavBar) {
        this.hideNavBar = hideNavBar;
    }

    public void setHideActionButton(boolean hideActionButton) {
        this.hideActionButton = hideActionButton;
    }

    public void setShowInitialContacts(boolean showInitialContacts) {
        this.showInitialContacts = showInitialContacts;
    }

    public void setParentGroup(ParseObject parentGroup) {
        this.parentGroup = parentGroup;
    }

    /**
     * Updates the label at once if the view exists; otherwise onCreateView applies the stored
     * title when it builds the navigation bar.
     */
    public void setTitle(String title) {
        this.title = title;
        if (navBar != null) {
            navBar.lblTitle.setText(title);
        }
    }

    /**
     * Keeps the caller's object as initialContacts but copies its items into a new
     * selectedContacts. Toggling entries therefore leaves the initial set untouched, and Cancel
     * can restore it.
     */
    public void initWithSelectedContacts(Utils.LocalAndPogoContacts contacts) {
        initialContacts = contacts;
        selectedContacts = new Utils.LocalAndPogoContacts();
        for (Object item : contacts.getAll()) {
            selectedContacts.add(item);
        }
    }

    public void setGroup(ParseObject group) {
        this.group = group;
    }

    public Utils.LocalAndPogoContacts getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies setStyle when it creates its dialog, so the call has to happen
        // here, before onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();

        // doStart runs on both success and failure, so the list still loads when contact access is
        // refused.
        Utils.checkRequestPermission(getActivity(),
                Manifest.permission.READ_CONTACTS,
                "Read Contacts?",
                "Pogo would like to read your contacts. This information would be used to show you Pogo users you already know and to allow you to invite people to Pogo.",
                new Utils.Completion() {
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
     * Runs two independent jobs, the access-code lookup and the initial search; the search does
     * not wait for the code lookup.
     */
    void doStart() {
        // The code lookup first refetches parentGroup and then fetches its privateData pointer,
        // because the code is read from that object's data map.
        if (parentGroup != null && parentGroup.getBoolean("codeEnabled")) {
            showProgressDialog();
            parentGroup.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // Each showProgressDialog is paired with one hideProgressDialog. The outer
                    // hide below runs as soon as the inner fetch is scheduled, and the inner hide
                    // runs when that fetch returns.
                    if (parentGroup.getParseObject("privateData") != null) {
                        showProgressDialog();
                        parentGroup.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if (object != null) {
                                    AttributedString text = new AttributedString();
                                    // Builds a gray label followed by the code in black.
                                    text.append("Your group access code is: ", ContextCompat.getColor(getContext(), R.color.colorGray));
                                    text.append((String) object.getMap("data").get("code"), ContextCompat.getColor(getContext(), R.color.colorBlack));
                                    ((TextView) altOptionsView.findViewById(R.id.lblCode)).setText(text);
                                    altOptionsView.findViewById(R.id.lblCode).setVisibility(View.VISIBLE);
                                }
                                hideProgressDialog();
                            }
                        });
                    }
                    hideProgressDialog();
                }
            });
        }

        // When preselected Pogo users exist, they are fetched first and the initial search runs
        // once the fetch completes.
        if (selectedContacts != null && selectedContacts.pogoUsers != null && !selectedContacts.pogoUsers.isEmpty()) {
            showProgressDialog();
            Log.d("PROGRESS", "SHOW 1");
            // Loads the preselected users before the first search, so their cells are built from
            // fetched objects; the search runs in the callback even when the fetch fails.
            ParseObject.fetchAllIfNeededInBackground(selectedContacts.pogoUsers, new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    // A failed fetch keeps the existing list; a null result becomes an empty list
                    // rather than null, so later contains and getAll calls still work.
                    if (e == null) {
                        selectedContacts.pogoUsers = objects == null ? new ArrayList<>() : objects;
                    }
                    Log.d("PROGRESS", "HIDE 1");
                    hideProgressDialog();
                    // A null token counts as empty for TextUtils.isEmpty, so every loader runs
                    // without a search filter.
                    DoSearch(null);
                }
            });
        }
        else {
            DoSearch(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            // Keeps the soft keyboard hidden when the dialog opens, even though the layout
            // contains a search field.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        View root = inflater.inflate(R.layout.dialog_invite, container, false);

        adapter = new RecyclerAdapter(getActivity());
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);

        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        searchText = (SearchText) root.findViewById(R.id.searchText);
        searchText.setHint("Search for contacts and groups");
        searchText.setSearchHandler(this);

        navBar = (NavigationBar) root.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel: restoring initialContacts means a listener reading getSelectedContacts
                // after dismissal sees the set the dialog was opened with.
                selectedContacts = initialContacts;
                dismiss();
            }

        });
        navBar.btnRight.setText("Done");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }

        });
        // The top Done button is hidden, so the bottom btnDone is the confirm path unless
        // hideActionButton removes it too.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText(title);

        if (hideNavBar) {
            navBar.setVisibility(View.GONE);
        }

        if (hideActionButton) {
            root.findViewById(R.id.btnDone).setVisibility(View.GONE);
        }

        root.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }

        });
        return root;
    }

    /**
     * Fetches the current user's friendsRole, queries its users relation with optional search
     * terms, then runs resolveDupes and layoutContacts with the result.
     */
    void loadFriends(final String searchToken) {

        if (group != null) {
            return;
        }

        showProgressDialog();
        Log.d("PROGRESS", "SHOW 2");
        ParseUser.getCurrentUser().getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A Parse error here ends the load with no change to pogoFriends, so the friends
                // section keeps whatever it showed before.
                if (Utils.handleParseError(getContext(), e)) {
                    hideProgressDialog();
                    Log.d("PROGRESS", "HIDE 2");
                    return;
                }

                ParseQuery query = ((ParseRole) object).getRelation("users").getQuery();

                if (!TextUtils.isEmpty(searchToken)) {
                    // Search terms are lowercased and split on whitespace, so "Ann  Lee" becomes
                    // ["ann", "lee"], and whereContainsAll keeps only users whose search array
                    // holds both.
                    query.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().split("\\s+")));
                }

                showProgressDialog();
                Log.d("PROGRESS", "SHOW 3");
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            pogoFriends = objects;
                        }
                        else {
                            // A failed query sets the list to null, so layoutContacts drops the
                            // friends section and resolveDupes stops removing duplicates.
                            pogoFriends = null;
                        }
                        resolveDupes();
                        layoutContacts();
                        hideProgressDialog();
                        Log.d("PROGRESS", "HIDE 3");
                    }

                });
                // Runs as soon as the relation query is scheduled and balances the show made
                // before the role fetch.
                hideProgressDialog();
                Log.d("PROGRESS", "HIDE 2");
            }
        });
    }

    void loadGroups(final String searchToken) {

        if (group != null) {
            return;
        }

        // Groups whose members include the current user, with the theme pointer included in the
        // same query.
        ParseQuery query = ParseQuery.getQuery("Group")
                .whereEqualTo("members", ParseUser.getCurrentUser())
                .include("theme");

        if (!TextUtils.isEmpty(searchToken)) {
            // Unlike the other loaders, the token here is trimmed and split on single spaces.
            query.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().trim().split(" ")));
        }

        showProgressDialog();
        Log.d("PROGRESS", "SHOW 4");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // New lists on every callback, so a failed query leaves both empty and
                // layoutContacts removes both group sections.
                carpoolGroups = new ArrayList<>();
                communityGroups = new ArrayList<>();

                if (e == null) {
                    for (ParseObject item : objects) {
                        // Skips groups whose count field is 1 and the parentGroup itself, matched
                        // by objectId.
                        if (item.getInt("count") == 1) continue;
                        if (parentGroup != null && parentGroup.getObjectId().equals(item.getObjectId())) continue;
                        // type 1 marks a community group
                        if (item.getInt("type") == 1) {
                            communityGroups.add(item);
                        }
                        else {
                            carpoolGroups.add(item);
                        }
                    }
                }
                layoutContacts();
                hideProgressDialog();
                Log.d("PROGRESS", "HIDE 4");
            }
        });
    }

    /**
     * The first call loads the device contacts and then calls itself with the same token, which
     * now reaches the filtering branch. Later searches only filter the list that is already
     * loaded.
     */
    void loadLocalContacts(final String searchToken) {

        if (group != null) {
            return;
        }


        if (phoneContacts == null) {

            showProgressDialog();
            Log.d("PROGRESS", "SHOW 5");
            Utils.getLocalAndPogoContacts(getActivity(), new Utils.CompletionHandler<Utils.LocalAndPogoContacts>() {
                @Override
                public void onComplete(Utils.LocalAndPogoContacts result, Object error) {
                    // On error, or on a null result, phoneContacts stays null, so the next search
                    // tries the load again.
                    if (error == null) {
                        phoneContacts = result;
                        resolveDupes();
                        if (phoneContacts != null) {
                            loadLocalContacts(searchToken);
                        }
                    }
                    hideProgressDialog();
                    Log.d("PROGRESS", "HIDE 5");
                }
            });
        }
        else {
            // Filtering is done locally against phoneContacts; the server is not queried again.
            filteredContacts = Utils.searchContacts(phoneContacts, searchToken);
            layoutContacts();
        }
    }

    /**
     * Refetches group, then queries its members relation. The current user is dropped from the
     * result.
     */
    void loadGroupMembers(final String searchToken) {

        if (group == null) {
            return;
        }

        showProgressDialog();
        Log.d("PROGRESS", "SHOW 6");
        group.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                ParseQuery query =  group.getRelation("members").getQuery();
                // Parse returns at most this many members, so any beyond the first 1000 are not
                // listed.
                query.setLimit(1000);

                if (!TextUtils.isEmpty(searchToken)) {
                    query.whereContainsAll("search", Arrays.asList(searchToken.toLowerCase().split("\\s+")));
                }

                showProgressDialog();
                Log.d("PROGRESS", "SHOW 7");
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // Starts from null so that a failed query hides the member section instead
                        // of showing stale members.
                        groupMembers = null;
                        if (e == null) {
                            groupMembers = new ArrayList<>();
                            for (ParseObject item : objects) {
                                if (!Utils.areSameUser(item, ParseUser.getCurrentUser())) {
                                    groupMembers.add(item);
                                }
                            }
                        }
                        layoutContacts();
                        hideProgressDialog();
                        Log.d("PROGRESS", "HIDE 7");
                    }
                });
                // Runs right after the member query is scheduled, so this layout uses whatever
                // groupMembers held before the query.
                layoutContacts();
                hideProgressDialog();
                Log.d("PROGRESS", "HIDE 6");
            }
        });
    }


    /**
     * Removes from phoneContacts every Pogo friend it contains. Both loaders call this, so
     * whichever finishes second does the removal once both lists exist.
     */
    void resolveDupes() {
        if (phoneContacts == null || pogoFriends == null) return;

        for (ParseObject pogoFriend : pogoFriends) {
            if (phoneContacts.contains(pogoFriend)) {
                phoneContacts.remove(pogoFriend);
            }
        }

    }

    /**
     * Rebuilds every section from the current fields. Each section is removed first and added back
     * only when its list is non-empty, and the lists are filtered and sorted in place.
     */
    void layoutContacts() {

        adapter.tableMap.removeSection("phoneContactsOnPogo");
        if (filteredContacts != null) {
            if (pogoFriends != null) {
                // Friends that arrive after the contact search are still kept out of the on-Pogo
                // section. For example, a user in both pogoFriends and the filtered contacts shows
                // only under Pogo friends.
                filteredContacts.pogoUsers = Utils.filter(filteredContacts.pogoUsers, new Predicate<ParseObject>() {
                    @Override
                    public boolean apply(ParseObject object) {
                        return !Utils.containsParseObjectDeepCheckUser(pogoFriends, object);
                    }
                });

            }

            if (!showInitialContacts) {
                filteredContacts.removeAll(initialContacts);
            }

            if (!filteredContacts.pogoUsers.isEmpty()) {

                Utils.sortParseObjects(filteredContacts.pogoUsers);
                // Each cell is marked selected when selectedContacts holds its connection, so
                // selections made earlier survive a rebuild.
                TableMap.TableSection section = adapter.tableMap.addSection("phoneContactsOnPogo", "Contacts Already On Pogo", SectionOrder.PhoneContactsOnPogo.ordinal());
                section.setHeaderType(R.id.section_header_white);

                for (ParseObject item : filteredContacts.pogoUsers) {
                    section.addCellWithId("contactOnPogo")
                            .setTypeId(R.id.invite_cell)
                            .setData(new InviteCell.DataBuilder()
                                    .setConnection(item)
                                    .setSelected(selectedContacts.contains(item))
                            );
                }
                section.addSeparator(R.layout.cell_section_separator_small);

            }

            // Removed only inside this branch, so while filteredContacts is null an existing
            // phone-contacts section is left as it is.
            adapter.tableMap.removeSection("phoneContacts");
            if (!filteredContacts.localContacts.isEmpty()) {
                Utils.sortLocalContacts(filteredContacts.localContacts);
                TableMap.TableSection section = adapter.tableMap.addSection("phoneContacts", "My Phone Contacts", SectionOrder.PhoneContacts.ordinal());
                section.setHeaderType(R.id.section_header_white);
                for (Utils.LocalContact item : filteredContacts.localContacts) {
                    section.addCellWithId("phoneContact")
                            .setTypeId(R.id.invite_cell)
                            .setData(new InviteCell.DataBuilder()
                                    .setConnection(item)
                                    .setSelected(selectedContacts.contains(item))
                            );
                }
                section.addSeparator(R.layout.cell_section_separator_small);
            }
        }

        adapter.tableMap.removeSection("myconnections");
        if (pogoFriends != null) {

            if (!showInitialContacts) {
                // Removes the entries from pogoFriends itself, so they stay gone for later layouts
                // until the next query replaces the list.
                Utils.remove(pogoFriends, new Predicate<ParseObject>() {
                    @Override
                    public boolean apply(ParseObject object) {
                        return initialContacts.contains(object);
                    }
                });
            }

            if (!pogoFriends.isEmpty()) {
                Utils.sortParseObjects(pogoFriends);
                TableMap.TableSection section = adapter.tableMap.addSection("myconnections", "Pogo friends", SectionOrder.ContactsOnPogo.ordinal());
                section.setHeaderType(R.id.section_header_white);
                for (ParseObject item : pogoFriends) {
                    section.addCellWithId("contact")
                            .setTypeId(R.id.invite_cell)
                            .setData(new InviteCell.DataBuilder()
                                    .setConnection(item)
                                    .setSelected(selectedContacts.contains(item))
                            );
                }
                section.addSeparator(R.layout.cell_section_separator_small);
            }
        }

        adapter.tableMap.removeSection("mycarpoolgroups");
        if (carpoolGroups != null && !carpoolGroups.isEmpty()) {
            Utils.sortParseObjects(carpoolGroups);
            TableMap.TableSection section = adapter.tableMap.addSection("mycarpoolgroups", "My Carpool Groups", SectionOrder.CarpoolGroups.ordinal());
            section.setHeaderType(R.id.section_header_white);
            for (ParseObject item : carpoolGroups) {
                section.addCellWithId("group")
                        .setTypeId(R.id.invite_cell)
                        .setData(new InviteCell.DataBuilder()
                                .setConnection(item)
                                .setSelected(selectedContacts.contains(item))
                        );
            }
            section.addSeparator(R.layout.cell_section_separator_small);
        }

        adapter.tableMap.removeSection("communityGroups");
        if (communityGroups != null && !communityGroups.isEmpty()) {
            Utils.sortParseObjects(communityGroups);
            TableMap.TableSection section = adapter.tableMap.addSection("communityGroups", "My Community Groups", SectionOrder.CommunityGroups.ordinal());
            section.setHeaderType(R.id.section_header_white);
            for (ParseObject item : communityGroups) {
                section.addCellWithId("group")
                        .setTypeId(R.id.invite_cell)
                        .setData(new InviteCell.DataBuilder()
                                .setConnection(item)
                                .setSelected(selectedContacts.contains(item))
                        );
            }
            section.addSeparator(R.layout.cell_section_separator_small);
        }

        adapter.tableMap.removeSection("groupMembers");
        if (groupMembers != null) {
            if (!showInitialContacts) {
                Utils.remove(groupMembers, new Predicate<ParseObject>() {
                    @Override
                    public boolean apply(ParseObject object) {
                        return initialContacts.contains(object);
                    }
                });
            }

            if (!groupMembers.isEmpty()) {
                Utils.sortParseObjects(groupMembers);
                // The member section has no title; instead its first cell shows the group itself,
                // and taps on that cell are ignored.
                TableMap.TableSection section = adapter.tableMap.addSection("groupMembers", null, SectionOrder.GroupMembers.ordinal());
                if (group != null) {
                    section.addCellWithId("header")
                            .setTypeId(R.id.invite_cell)
                            .setData(new InviteCell.DataBuilder()
                                    .setConnection(group)
                            );
                    section.addSeparator(R.layout.view_separator);
                }

                for (ParseObject item : groupMembers) {
                    section.addCellWithId("contact")
                            .setTypeId(R.id.invite_cell)
                            .setData(new InviteCell.DataBuilder()
                                    .setConnection(item)
                                    .setSelected(selectedContacts.contains(item))
                            );
                }
                section.addSeparator(R.layout.cell_section_separator_small);
            }
        }

        // One notify after all the section changes, so the recycler redraws the whole table at
        // once.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {

        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // Checks the cell's data type first so the cast below cannot fail for custom cells such as
        // the alt-invite row.
        if (!(cell.data instanceof InviteCell.DataBuilder)) {
            return;
        }

        if ("header".equals(cell.id)) {
            return;
        }

        Object connection = ((InviteCell.DataBuilder) adapter.tableMap.getCell(position).data).getConnection();

        if ("group".equals(cell.id) && connection instanceof ParseObject) {
            SelectContactsDialog dialog = new SelectContactsDialog();
            dialog.setTitle("Group members");
            dialog.setGroup((ParseObject)connection);
            // The nested dialog starts from the current selection. On dismissal only additions are
            // merged back, so a contact deselected inside it stays selected here, and the list is
            // then rebuilt.
            dialog.initWithSelectedContacts(selectedContacts);
            dialog.setListener(new DialogListener() {
                @Override
                public void onDismiss(DialogFragment dialog) {
                    for (Object contact: ((SelectContactsDialog)dialog).getSelectedContacts().getAll()) {
                        selectedContacts.add(contact);
                    }
                    layoutContacts();
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "groupMemberSelect");
            return;
        }

        if (selectedContacts.contains(connection)) {
            selectedContacts.remove(connection);
            // Updates the tapped view directly instead of rebuilding the table; later layouts read
            // the same state from selectedContacts.
            holder.itemView.setSelected(false);
        }
        else {
            selectedContacts.add(connection);
            holder.itemView.setSelected(true);
        }

    }

    @Override
    public void DoSearch(String searchToken) {

        adapter.tableMap.removeSection("altInvites");
        if (altOptionsView != null
                && parentGroup != null
                && parentGroup.getBoolean("visible")
                && TextUtils.isEmpty(searchToken)
                ) {

            // Added with only a key, unlike the other sections, which also pass a title and an
            // order.
            TableMap.TableSection altInviteSection = adapter.tableMap.addSection("altInvites");
            altInviteSection
                    .addCellWithId("alt")
                    .setTypeId(R.id.custom_view_cell)
                    .setData(new CustomViewCell.DataBuilder().setView(altOptionsView));
            altInviteSection.addSeparator(R.layout.cell_section_separator_small);
            adapter.notifyDataSetChanged();
        }

        loadGroupMembers(searchToken);
        loadFriends(searchToken);
        loadGroups(searchToken);
        loadLocalContacts(searchToken);
    }
}
