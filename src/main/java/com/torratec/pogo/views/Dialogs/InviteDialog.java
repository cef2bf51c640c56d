/*
 * Presents a searchable, sectioned list of Pogo friends, carpool groups and phone contacts, from
 * which the user toggles invitees; the caller reads the picks through getSelectedContacts after
 * dismissal. Once the contacts permission prompt resolves either way, doStart refreshes any
 * preselected Pogo users and runs DoSearch. DoSearch bumps searchSeq and starts three independent
 * loaders. Each async result updates a shared list field and calls layoutContacts, which rebuilds
 * the adapter's sections from whatever has arrived so far. Callers configure the dialog with the
 * setters and initWithSelectedContacts before showing it; the Done buttons keep the edited
 * selection, while the left navigation button restores the initial one.
 */
package com.torratec.pogo.views.Dialogs;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class InviteDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener, SearchText.SearchHandler {
    protected RecyclerAdapter adapter;
    protected SearchText searchText;
    /**
     * Set to null when the friends query fails, which resolveDupes and layoutContacts both treat
     * as nothing to compare or show.
     */
    List<ParseObject> pogoFriends = new ArrayList<>();
    /**
     * Null after a failed groups query, which makes layoutContacts drop the groups section.
     */
    List<ParseObject> carpoolGroups = new ArrayList<>();
    /**
     * Stays null until phone contacts have loaded; layoutContacts skips both phone-based sections
     * while it is null.
     */
    Utils.LocalAndPogoContacts filteredContacts;
    /**
     * Full contact set cached after the first load, so later searches only filter it instead of
     * reloading.
     */
    Utils.LocalAndPogoContacts phoneContacts;
    /**
     * Working selection that item clicks change; the default empty instance means nothing is
     * preselected.
     */
    Utils.LocalAndPogoContacts selectedContacts = new Utils.LocalAndPogoContacts();
    NavigationBar navBar;
    View btnEmail, btnCopy, btnMsg, altOptionsView;

    /**
     * The object passed to initWithSelectedContacts, kept unchanged so the left navigation button
     * can hand it back.
     */
    Utils.LocalAndPogoContacts initialContacts = new Utils.LocalAndPogoContacts();
    boolean showPogoContacts = true;
    boolean showPhoneContacts = true;
    boolean allowGroups;
    ParseObject group;
    String title = "";
    /**
     * Generation counter: each DoSearch increments it, and query callbacks drop results whose
     * captured value no longer matches, so a slow reply to an older search cannot overwrite newer
     * results.
     */
    int searchSeq;

    /**
     * Works before or after the view exists: the stored title is applied in onCreateView, and once
     * navBar is set the label is updated directly.
     */
    public void setTitle(String title) {
        this.title = title;
        if (navBar != null) {
            navBar.lblTitle.setText(title);
        }
    }

    public InviteDialog() {
    }

    /**
     * Copies each entry into a fresh selection so toggles do not alter the caller's object, which
     * is kept as initialContacts for cancelling.
     */
    public void initWithSelectedContacts(Utils.LocalAndPogoContacts selected) {
        initialContacts = selected;
        selectedContacts = new Utils.LocalAndPogoContacts();
        for (Object obj : selected.getAll()) {
            selectedContacts.add(obj);
        }
    }

    public void setShowPogoContacts(boolean show) {
        showPogoContacts = show;
    }

    public void setShowPhoneContacts(boolean show) {
        showPhoneContacts = show;
    }

    public void setAllowGroups(boolean allow) {
        allowGroups = allow;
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
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.checkRequestPermission(getActivity(), Manifest.permission.READ_CONTACTS, "Read Contacts?", "Pogo would like to read your contacts. This information would be used to show you Pogo users you already know and to allow you to invite people to Pogo.", new Utils.Completion() {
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

    void doStart() { // after handling permissions
        // Pre-selected Pogo users are fetched before the first search. The callback's list
        // replaces pogoUsers only when e is null.
        if (selectedContacts != null && selectedContacts.pogoUsers != null && !selectedContacts.pogoUsers.isEmpty()) {
            showProgressDialog();
            ParseObject.fetchAllIfNeededInBackground(selectedContacts.pogoUsers, new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        selectedContacts.pogoUsers = list;
                    }
                    // Runs whether or not the fetch succeeded, so on error the list still appears,
                    // using the unfetched objects.
                    DoSearch(null);
                    hideProgressDialog();
                }
            });
        } else {
            DoSearch(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only wires up views here; the first search comes later from onStart's permission
        // callback, after the adapter created below exists.
        View v = inflater.inflate(R.layout.dialog_invite, container, false);

        adapter = new RecyclerAdapter(getActivity());
        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.recycler);
        recycler.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        searchText = (SearchText) v.findViewById(R.id.searchText);
        searchText.setHint("Search");
        searchText.setSearchHandler(this);

        navBar = (NavigationBar) v.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel: discards the working copy and restores the original object given to
                // initWithSelectedContacts.
                selectedContacts = initialContacts;
                dismiss();
            }
        });
        navBar.btnRight.setText("Done");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Hidden; the separate btnDone in the layout is what confirms the selection.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText(title);

        v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only stops the spinner; it does not reload any list.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Inflated without being attached; DoSearch places it in the list as a custom view cell
        // when the group is visible and the search is empty.
        altOptionsView = inflater.inflate(R.layout.view_alt_invite, container, false);

        // The access code is read from the group's privateData object under data.code, fetched
        // only when codeEnabled is set; on a fetch error the label is left as inflated.
        if (group != null && group.getBoolean("codeEnabled")) {
            group.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject obj, ParseException e) {
                    if (e != null) {
                        return;
                    }
                    AttributedString str = new AttributedString();
                    str.append("Your group access code is: ", ContextCompat.getColor(getContext(), R.color.colorGray));
                    str.append((String) obj.getMap("data").get("code"), ContextCompat.getColor(getContext(), R.color.colorBlack));
                    ((TextView) altOptionsView.findViewById(R.id.lblCode)).setText(str);
                    altOptionsView.findViewById(R.id.lblCode).setVisibility(View.VISIBLE);
                }
            });
        }

        return v;
    }

    /**
     * Ordinals fix each section's position in the table: Pogo friends 1, phone contacts on Pogo 2,
     * groups 3, plain phone contacts 4.
     */
    enum SectionOrder {
        AltInviteSection,
        ContactsOnPogo,
        PhoneContactsOnPogo,
        Groups,
        PhoneContacts,
    }

    /**
     * Loads the users in the current user's friendsRole relation, optionally narrowed by search
     * tokens, then runs resolveDupes and layoutContacts; when Pogo contacts are hidden it does
     * nothing and leaves pogoFriends unchanged.
     */
    void loadFriends(final String searchToken) {
        if (!showPogoContacts) {
            return;
        }

        final int seq = searchSeq;
        showProgressDialog();
        // The role is fetched first because its users relation is needed to build the query.
        ParseUser.getCurrentUser().getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (!Utils.handleParseError(getContext(), e)) {
                    ParseRole role = (ParseRole) parseObject;
                    ParseQuery<ParseObject> query = role.getRelation("users").getQuery();

                    // refine search
                    if (!TextUtils.isEmpty(searchToken)) {
                        // For the search "Ann Lee", lowercasing and splitting give ["ann", "lee"],
                        // and whereContainsAll keeps only users whose search array holds both.
                        List<String> searchTokens = Arrays.asList(searchToken.toLowerCase().split("\\s+"));
                        query.whereContainsAll("search", searchTokens);
                    }

                    showProgressDialog();

                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            // A newer DoSearch has started since this query was issued, so this
                            // result is discarded.
                            if (seq != searchSeq) {
                                hideProgressDialog();
                                return;
                            }
                            if (e == null) {
                                pogoFriends = list;
                            } else {
                                pogoFriends = null;
                            }

                            resolveDupes();
                            layoutContacts();
                            hideProgressDialog();
                        }
                    });
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Finds Group objects whose members include the current user, with their theme included;
     * skipped entirely unless setAllowGroups(true) was called.
     */
    void loadGroups(final String searchToken) {
        if (!allowGroups) {
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group").whereEqualTo("members", ParseUser.getCurrentUser()).include("theme");
        final int seq = searchSeq;

        // refine search
        if (!TextUtils.isEmpty(searchToken)) {
            // Like the friends query, this splits on runs of whitespace; it also trims first.
            List<String> searchTokens = Arrays.asList(searchToken.toLowerCase().trim().split("\\s+"));
            query.whereContainsAll("search", searchTokens);
        }

        showProgressDialog();

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (seq != searchSeq) {
                    hideProgressDialog();
                    return;
                }
                // Cleared first so that a failed query removes the groups section instead of
                // leaving stale results.
                carpoolGroups = null;
                if (e == null) {
                    carpoolGroups = list;
                }

                layoutContacts();
                hideProgressDialog();
            }
        });
    }

    /**
     * Works in two phases: the first call loads and caches phoneContacts asynchronously, then
     * calls itself with the same token, which now takes the else branch and filters the cache. On
     * an error or a null result nothing is laid out.
     */
    void loadLocalContacts(final String searchToken) {
        if (!showPhoneContacts) {
            return;
        }

        if (phoneContacts == null) {
            Utils.CompletionHandler completionHandler = new Utils.CompletionHandler<Utils.LocalAndPogoContacts>() {
                @Override
                public void onComplete(Utils.LocalAndPogoContacts contacts, Object error) {
                    // A null result is not cached, and the recursive call is skipped so it cannot
                    // start another load.
                    if (error == null) {
                        phoneContacts = contacts;
                        resolveDupes();
                        if (phoneContacts != null) {
                            loadLocalContacts(searchToken);
                        }
                    }
                }
            };

            // The loader is chosen by showPogoContacts, and only while the cache is empty.
            if (showPogoContacts) {
                Utils.getLocalAndPogoContacts(getActivity(), completionHandler);
            } else {
                Utils.getLocalContacts(getActivity(), completionHandler);
            }
        } else {
            // Recomputed from the full cache on every search, so earlier filters do not
            // accumulate.
            filteredContacts = Utils.searchContacts(phoneContacts, searchToken);
            layoutContacts();
        }
    }

    /**
     * Removes from phoneContacts every object also in pogoFriends so a friend is not offered
     * twice; it needs both lists, so both loaders call it, since either may finish last.
     */
    void resolveDupes() {
        if (phoneContacts == null || pogoFriends == null) {
            return;
        }

        for (ParseObject obj : pogoFriends) {
            if (phoneContacts.contains(obj)) {
                phoneContacts.remove(obj);
            }
        }
    }

    /**
     * Rebuilds each section from the current fields, removing it by key before re-adding so
     * repeated calls do not duplicate rows. Each cell's selected flag is copied from
     * selectedContacts when the cell is built.
     */
    void layoutContacts() {
        adapter.tableMap.removeSection("phoneContactsOnPogo");
        if (filteredContacts != null) {

            if (pogoFriends != null) {
                // Drops phone-matched Pogo users who are already friends, as judged by
                // Utils.containsParseObjectDeepCheckUser, so they appear only under Pogo friends.
                filteredContacts.pogoUsers = Utils.filter(filteredContacts.pogoUsers, new Predicate<ParseObject>() {
                    @Override
                    public boolean apply(ParseObject obj) {
                        return !Utils.containsParseObjectDeepCheckUser(pogoFriends, obj);
                    }
                });
            }

            if (showPogoContacts && !filteredContacts.pogoUsers.isEmpty()) {
                Utils.sortParseObjects(filteredContacts.pogoUsers);
                TableMap.TableSection section = adapter.tableMap.addSection("phoneContactsOnPogo", "Contacts Already On Pogo", SectionOrder.PhoneContactsOnPogo.ordinal());
                section.setHeaderType(R.id.section_header_white);
                for (ParseObject user : filteredContacts.pogoUsers) {
                    section.addCellWithId("contactOnPogo").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(user).setSelected(selectedContacts.contains(user)));
                }
                section.addSeparator(R.layout.cell_section_separator_small);
            }

            adapter.tableMap.removeSection("phoneContacts");
            if (showPhoneContacts && !filteredContacts.localContacts.isEmpty()) {
                Utils.sortLocalContacts(filteredContacts.localContacts);
                TableMap.TableSection section = adapter.tableMap.addSection("phoneContacts", "My Phone Contacts", SectionOrder.PhoneContacts.ordinal());
                section.setHeaderType(R.id.section_header_white);
                for (Utils.LocalContact c : filteredContacts.localContacts) {
                    section.addCellWithId("phoneContact").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(c).setSelected(selectedContacts.contains(c)));
                }
                section.addSeparator(R.layout.cell_section_separator_small);
            }
        }

        adapter.tableMap.removeSection("myconnections");
        // The null check comes first because a failed friends query leaves pogoFriends null.
        if (pogoFriends != null && showPogoContacts && !pogoFriends.isEmpty()) {
            Utils.sortParseObjects(pogoFriends);
            TableMap.TableSection section = adapter.tableMap.addSection("myconnections", "Pogo friends", SectionOrder.ContactsOnPogo.ordinal());
            section.setHeaderType(R.id.section_header_white);
            for (ParseObject user : pogoFriends) {
                section.addCellWithId("contact").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(user).setSelected(selectedContacts.contains(user)));
            }
            section.addSeparator(R.layout.cell_section_separator_small);
        }

        adapter.tableMap.removeSection("mycarpoolgroups");
        if (carpoolGroups != null && !carpoolGroups.isEmpty()) {
            Utils.sortParseObjects(carpoolGroups);
            TableMap.TableSection section = adapter.tableMap.addSection("mycarpoolgroups", "Your Carpool Groups", SectionOrder.Groups.ordinal());
            section.setHeaderType(R.id.section_header_white);
            for (ParseObject group : carpoolGroups) {
                section.addCellWithId("group").setTypeId(R.id.invite_cell).setData(new InviteCell.DataBuilder().setConnection(group).setSelected(selectedContacts.contains(group)));
            }
            section.addSeparator(R.layout.cell_section_separator_small);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        // Rows without InviteCell data, such as the alternative invite view, ignore clicks.
        if (!(adapter.tableMap.getCell(position).data instanceof InviteCell.DataBuilder)) {
            return;
        }

        Object conn = ((InviteCell.DataBuilder) adapter.tableMap.getCell(position).data).getConnection();
        // Toggles the connection in selectedContacts and mirrors the new state into the cell data,
        // then refreshes just that row.
        if (selectedContacts.contains(conn)) {
            selectedContacts.remove(conn);
            ((InviteCell.DataBuilder) adapter.tableMap.getCell(position).data).setSelected(false);
            adapter.notifyItemChanged(position);
        } else {
            selectedContacts.add(conn);
            ((InviteCell.DataBuilder) adapter.tableMap.getCell(position).data).setSelected(true);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void DoSearch(String search) {
        adapter.tableMap.removeSection("altInvites");
        if (group != null && group.getBoolean("visible") && TextUtils.isEmpty(search)) {
            TableMap.TableSection altInviteSection = adapter.tableMap.addSection("altInvites");
            altInviteSection.addCellWithId("alt").setTypeId(R.id.custom_view_cell).setData(new CustomViewCell.DataBuilder().setView(altOptionsView));
            altInviteSection.addSeparator(R.layout.cell_section_separator_small);
            adapter.notifyDataSetChanged();
        }

        // Incremented before the loaders capture it, so callbacks from earlier searches see a
        // mismatch.
        searchSeq++;
        loadFriends(search);
        loadGroups(search);
        loadLocalContacts(search);
    }
}
