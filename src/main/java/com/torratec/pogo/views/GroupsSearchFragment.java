/*
 * Builds a sectioned list of the current Parse user's groups and of groups they can join, filtered
 * by the typed search and, when the user has a stored location, by distance. refresh empties the
 * adapter's TableMap, builds the queries and runs up to four of them in the background. Each
 * callback inserts or replaces its own keyed section, and the section's order number from
 * SectionOrder decides where it sits, so results can arrive in any order. Discovery results go
 * through a second lookup of pending join requests that splits them into a pending section and a
 * joinable section. DoSearch and the saved instance state feed the search text into refresh, and
 * tapping a group cell opens its profile.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.AddEditGroupActivity;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Constants;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.GroupProfileActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.ConnectionEntryCell;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Groups Tab that will show my groups and allows joining new groups
 */
public class GroupsSearchFragment extends SearchFragment implements ClickableViewHolder.OnItemClickListener, SearchText.SearchHandler, FragmentInterface {

    /**
     * Only the ordinal values are used. Each one is passed as a section's order number, so
     * sections sort by this declaration order no matter which query answers first. The footer uses
     * 1000, which is outside this 0 to 8 range.
     */
    enum SectionOrder {
        myGroups,             // 0
        carpoolGroups,        // 1 My Carpools
        pendingCarpool,       // 2 My pending carpools
        publicGroups,         // 3 My Communities
        pendingPublic,        // 4 My pending communities
        discoverGroups,       // 5 Communities to join
        discoverSubgroups,    // 6 Carpools to join
        discoverPublic,       // 7
        discoverCarpool       // 8
    }

    // Strings used to track sections that can be added uniquely.
    static final String ID_CARPOOLGROUPS = "carpoolGroups";
    static final String ID_DISCOVERGROUPS = "discoverGroups";
    /**
     * These match the literal keys used when the My Carpools and My Communities sections are
     * created, so removeSection and addSectionUnique in the other callbacks find the same section.
     */
    static final String ID_PUBLICGROUPS = "publicGroups";

    // Show carpool groups and public groups
    boolean showMyCarpool = true;
    /**
     * The two flags decide which halves of refresh run. With both false, refresh only clears the
     * list and runs no query.
     */
    boolean showMyPublic = true;
    // String to search for
    String searchToken = "";
    // Footer views for adding various groups
    View carpoolsFooter;
    /**
     * Both footers are built once in onCreateView and reused as the footer cell on every refresh.
     * When both flags are true, the communities footer replaces the carpools one because both use
     * the section key footer.
     */
    View communitiesFooter;

    /**
     * The new value takes effect on the next refresh, such as the one onResume runs.
     */
    public void setShowMyCarpool(boolean showMyCarpool) {
        this.showMyCarpool = showMyCarpool;
    }

    public void setShowMyPublic(boolean showMyPublic) {
        this.showMyPublic = showMyPublic;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Setup defaults
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.GroupsSearchFragment);
        // Reads indices 1 and 0 of the GroupsSearchFragment styleable array, and an attribute
        // missing from the layout leaves the default true.
        showMyPublic = a.getBoolean(1, true);
        showMyCarpool = a.getBoolean(0, true);
        a.recycle();  // Free resource - things in the TypedArray will not be used
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // searchText and adapter are inherited from SearchFragment and are used right after this
        // call.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        searchText.setHint("Search groups by name or tag");
        // Routes taps on any list cell to onItemClicked below.
        adapter.setOnItemClickListener(this);
        // Inflated with attachToRoot false so it is not added to container. refresh later places
        // it inside a custom view cell.
        carpoolsFooter = inflater.inflate(R.layout.cell_carpools_footer,container,false);
        // Both buttons of the carpools footer open AddEditGroupActivity with no extras.
        carpoolsFooter.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),AddEditGroupActivity.class);
                startActivity(intent);
            }
        });
        carpoolsFooter.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),AddEditGroupActivity.class);
                startActivity(intent);
            }
        });

        // Setup send email
        communitiesFooter = inflater.inflate(R.layout.cell_communities_footer,container,false);
        // Opens an email draft to support whose body ends with the current user's objectId, so the
        // request can be tied to the account. It needs a logged-in ParseUser.
        communitiesFooter.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] recipents = {"support@ridealong.example"};
                String message = "Please enter any information about the Community you would like set up. Someone from Ridealong will contact you regarding your request.\n\n\n\n\n\n" +
                        "---------------- \n\nUserId: " + ParseUser.getCurrentUser().getObjectId();
                Utils.sendEmail(getContext(),"Set up new Ridealong Community",message,recipents);
            }
        });

        // Restores the last search text so that the refresh run by onResume filters with it.
        if (savedInstanceState != null) {
            searchToken = savedInstanceState.getString("searchTok");
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads back.
        outState.putString("searchTok", searchToken);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so membership changes made in the activities opened from here
        // show up on return.
        refresh();
    }

    /**
     * Get my carpools and public groups and those the user can join
     */
    @Override
    public void refresh() {
        // The activity is used only to show and hide the progress dialog around each background
        // call.
        final BaseActivity activity = Utils.getBaseActivity(getContext());

        // Clearing first means each section reappears only when its own query answers.
        adapter.tableMap.sections.clear(); // empty it
        adapter.notifyDataSetChanged();

        // Process search token into array
        List<String> searchTerms = null;
        // Example: "Park Lane" becomes ["park", "lane"] after lowercasing, trimming and splitting
        // on single spaces. An empty token leaves searchTerms null, so no text filter is added.
        if (searchToken.length() != 0) {
            String[] token = searchToken.toLowerCase().trim().split(" "); // Split on spaces
            searchTerms =  Arrays.asList(token);
        }
        // Common queries that are modified below with search terms and location
        ParseQuery<ParseObject> myCarpoolsQuery = ParseQuery.getQuery("Group").whereEqualTo("type",0)
                .whereEqualTo("members", ParseUser.getCurrentUser()).include("admin").include("theme").
                addAscendingOrder("name");
        // Type 0 groups fill the carpool sections and type 1 the community sections. Both member
        // queries match groups whose members array holds the current user, include the admin and
        // theme pointers so cells can read them without another fetch, and sort by name.
        ParseQuery<ParseObject> myPublicQuery = ParseQuery.getQuery("Group").whereEqualTo("type",1)
                .whereEqualTo("members", ParseUser.getCurrentUser()).include("admin").include("theme").
                addAscendingOrder("name");

        // Group Discover should exclude public groups and carpools I belong to
        List<ParseQuery<ParseObject>> queryParts = new ArrayList<>();
        // The union of the user's communities and carpools serves as a subquery, so discovery
        // drops every group whose objectId is among the user's own.
        queryParts.add(ParseQuery.getQuery("Group").whereEqualTo("type",1)
                .whereEqualTo("members", ParseUser.getCurrentUser()));
        queryParts.add(ParseQuery.getQuery("Group").whereEqualTo("type",0)
                .whereEqualTo("members", ParseUser.getCurrentUser()));

        // Communities to join are type 1, not joined, and have no parent set, so only top-level
        // groups appear.
        ParseQuery<ParseObject> discoverPublicQuery = ParseQuery.getQuery("Group")
                .whereDoesNotMatchKeyInQuery("objectId", "objectId", ParseQuery.or(queryParts))
                .whereDoesNotExist("parent")
                .whereEqualTo("type",1).include("admin");
        discoverPublicQuery.include("theme").addAscendingOrder("name");
        // Carpools to join have no parent filter, so groups that have a parent are listed too.
        ParseQuery<ParseObject> discoverCarpoolQuery = ParseQuery.getQuery("Group")
                .whereDoesNotMatchKeyInQuery("objectId", "objectId", ParseQuery.or(queryParts))
                .whereEqualTo("type",0).include("admin");
        discoverCarpoolQuery.include("theme").addAscendingOrder("name");

        // If location is set - query against nearby
        ParseGeoPoint location = ParseUser.getCurrentUser().getParseGeoPoint("location");
        // Without a stored location, both discovery queries have no distance limit. The radius
        // from Utils.groupSearchRadius is in miles.
        if (location != null) {
            discoverPublicQuery.whereWithinMiles("location", location, Utils.groupSearchRadius());
            discoverCarpoolQuery.whereWithinMiles("location", location, Utils.groupSearchRadius());
        }        // Text search
        // whereContainsAll needs every term to be in the group's search array, so "park lane"
        // matches only groups that hold both words. The member lists are filtered the same way.
        if (searchTerms != null) {
            myCarpoolsQuery.whereContainsAll("search",searchTerms);
            myPublicQuery.whereContainsAll("search",searchTerms);
            discoverPublicQuery.whereContainsAll("search", searchTerms);
            discoverCarpoolQuery.whereContainsAll("search", searchTerms);
        }

        // My carpool groups
        if (showMyCarpool) {
            // Each background query shows the dialog before it starts and hides it at the end of
            // its callback, including on error.
            Utils.showProgressDialog(activity);
            myCarpoolsQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> groups, ParseException e) {
                    // groups is read only when handleParseError returns false. The list is
                    // refreshed either way.
                    if (!Utils.handleParseError(getContext(), e)) {
                        if (!groups.isEmpty()) {
                            // Removing the keyed section first lets a repeated callback replace it
                            // instead of adding a second one. An empty result leaves in place any
                            // header section the discovery callback created.
                            adapter.tableMap.removeSection(ID_CARPOOLGROUPS);
                            TableMap.TableSection carpoolSection = adapter.tableMap.addSection("carpoolGroups", "My Carpools", SectionOrder.carpoolGroups.ordinal()).
                                    setHeaderType(R.id.section_header_white);
                            // Display each carpool
                            for (ParseObject group : groups) {
                                // Member groups use connection_cell, while discovery lists use
                                // group_cell with a connection status. All of them use cell id
                                // group, which onItemClicked checks.
                                carpoolSection.addCellWithId("group").setTypeId(R.id.connection_cell).setData(
                                        new ConnectionView.DataBuilder().setConnection(group));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    Utils.hideProgressDialog(activity);
                }
            });

            Utils.showProgressDialog(activity);
            discoverCarpoolQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> groups, ParseException e) {
                    if (!Utils.handleParseError(getContext(), e)) {
                        // Empty discovery results skip the pending lookup, so neither the pending
                        // section nor the joinable section appears.
                        if (!groups.isEmpty()) {

                            // Determine if i have any pending Join requests for carpools
                            Utils.showProgressDialog(activity);
                            // The result is used as the list of found groups the user has already
                            // asked to join. The error is cast to ParseException for the usual
                            // handling.
                            Utils.getPendingJoinRequestsForGroups(groups, new Utils.CompletionHandler() {
                                @Override
                                public void onComplete(Object result, Object error) {
                                    if (!Utils.handleParseError(getContext(), (ParseException) error)) {
                                        // The unique add that follows makes sure the My Carpools
                                        // header exists even when the member query found nothing,
                                        // while reusing it when that query already built it.
                                        List<ParseObject> pending = (List<ParseObject>) result;
                                        // Create or get existing section to update
                                        adapter.tableMap.addSectionUnique(ID_CARPOOLGROUPS, "My Carpools", SectionOrder.carpoolGroups.ordinal()).
                                                        setHeaderType(R.id.section_header_white);
                                        // Display pending groups at top of the list
                                        adapter.tableMap.removeSection("pendingCarpools");
                                        // The pending section has no title and takes order 2, just
                                        // after My Carpools. It is rebuilt from scratch on every
                                        // callback.
                                        TableMap.TableSection pendingSection = adapter.tableMap.addSection("pendingCarpools", null, SectionOrder.pendingCarpool.ordinal());
                                        // Display each carpool
                                        for (ParseObject group : pending) {
                                            pendingSection.addCellWithId("group").setTypeId(R.id.group_cell).setData(
                                                    new ConnectionView.DataBuilder().setConnection(group).
                                                            setConnectionStatus(Constants.ConnectionStatus.Pending));
                                            // Taking each pending group out of groups keeps it out
                                            // of the joinable section built next. Example: found
                                            // A, B, C with B pending gives B under pending and A,
                                            // C under Carpools to join.
                                            Utils.removeParseObject(groups, group); // Remove from found results
                                        }
                                        // The separator is added even when no request is pending.
                                        pendingSection.addSeparator(R.layout.cell_section_separator_small);

                                        // Keyed discoverRelated but placed by the
                                        // discoverSubgroups order (6), after the pending carpools
                                        // (2).
                                        adapter.tableMap.removeSection("discoverRelated");
                                        // Create a new section
                                        TableMap.TableSection discoverSection = adapter.tableMap.addSection("discoverRelated", "Carpools to join", SectionOrder.discoverSubgroups.ordinal());
                                        discoverSection.setHeaderType(R.id.section_header_white);
                                        // Display each carpool
                                        for (ParseObject group : groups) {
                                            discoverSection.addCellWithId("group").setTypeId(R.id.group_cell).setData(
                                                    new ConnectionView.DataBuilder().setConnection(group).
                                                            setConnectionStatus(Constants.ConnectionStatus.None));
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                    // This hide balances the show made just before
                                    // getPendingJoinRequestsForGroups. The outer hide below
                                    // balances the one before the query.
                                    Utils.hideProgressDialog(activity);
                                }
                            });
                        }
                    }
                    Utils.hideProgressDialog(activity);
                }
            });

            // Display carpool footer
            adapter.tableMap.removeSection("footer");
            // Order 1000 is above every SectionOrder ordinal, and the footer is added right away
            // without waiting for any query.
            adapter.tableMap.addSection("footer", null, 1000).addCellWithId("customFooter").setTypeId(R.id.custom_view_cell)
                    .setData(new CustomViewCell.DataBuilder().setView(carpoolsFooter));
            adapter.notifyDataSetChanged();
        }

        // Public Groups
        if (showMyPublic) {
            // Mirrors the carpool block, using the type 1 queries, the community section keys and
            // the communities footer.
            Utils.showProgressDialog(activity);
            myPublicQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> groups, ParseException e) {
                    if (!Utils.handleParseError(getContext(), e)) {
                        if (!groups.isEmpty()) {
                            adapter.tableMap.removeSection(ID_PUBLICGROUPS);
                            TableMap.TableSection publicSection = adapter.tableMap.addSection("publicGroups", "My Communities", SectionOrder.publicGroups.ordinal()).
                                    setHeaderType(R.id.section_header_white);
                            // Display each group
                            for (ParseObject group : groups) {
                                publicSection.addCellWithId("group").setTypeId(R.id.connection_cell).setData(
                                        new ConnectionView.DataBuilder().setConnection(group));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    Utils.hideProgressDialog(activity);
                }
            });

            Utils.showProgressDialog(activity);
            discoverPublicQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> groups, ParseException e) {
                    if (!Utils.handleParseError(getContext(), e)) {
                        if (!groups.isEmpty()) {

                            // Determine if i have any pending Join requests
                            Utils.showProgressDialog(activity);
                            Utils.getPendingJoinRequestsForGroups(groups, new Utils.CompletionHandler() {
                                @Override
                                public void onComplete(Object result, Object error) {
                                    if (!Utils.handleParseError(getContext(), (ParseException) error)) {
                                        List<ParseObject> pending = (List<ParseObject>) result;

                                        // Create or get existing section to update
                                        adapter.tableMap.addSectionUnique(ID_PUBLICGROUPS, "My Communities", SectionOrder.publicGroups.ordinal()).
                                                        setHeaderType(R.id.section_header_white);
                                        // Display pending groups at top of the list
                                        adapter.tableMap.removeSection("pendingCommunities");
                                        // Pending communities take order 4, after My Communities
                                        // at 3.
                                        TableMap.TableSection pendingSection = adapter.tableMap.addSection("pendingCommunities",null,SectionOrder.pendingPublic.ordinal());

                                        // Display each group
                                        for (ParseObject group : pending) {
                                            pendingSection.addCellWithId("group").setTypeId(R.id.group_cell).setData(
                                                    new ConnectionView.DataBuilder().setConnection(group).
                                                            setConnectionStatus(Constants.ConnectionStatus.Pending));
                                            // Removed here for the same reason as in the carpool
                                            // block, so each group appears in only one section.
                                            Utils.removeParseObject(groups, group); // Remove from found results
                                        }
                                        pendingSection.addSeparator(R.layout.cell_section_separator_small);

                                        // Communities to join use the discoverGroups order (5),
                                        // which places them ahead of carpools to join (6).
                                        adapter.tableMap.removeSection("discoverPublic");

                                        // Create a new section
                                        TableMap.TableSection discoverSection = adapter.tableMap.addSection("discoverPublic", "Communities to join", SectionOrder.discoverGroups.ordinal());
                                        discoverSection.setHeaderType(R.id.section_header_white);
                                        // Display each group
                                        for (ParseObject group : groups) {
                                            discoverSection.addCellWithId("group").setTypeId(R.id.group_cell).setData(
                                                    new ConnectionView.DataBuilder().setConnection(group).
                                                            setConnectionStatus(Utils.containsParseObject(pending,group) ? Constants.ConnectionStatus.Pending : Constants.ConnectionStatus.None));
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                    Utils.hideProgressDialog(activity);
                                }
                            });
                        }
                    }
                    Utils.hideProgressDialog(activity);
                }
            });

            // Display communities footer
            adapter.tableMap.removeSection("footer");
            // Reusing the key footer means this footer replaces the carpools footer when both
            // flags are set.
            adapter.tableMap.addSection("footer", null, 1000).addCellWithId("customFooter").setTypeId(R.id.custom_view_cell)
                    .setData(new CustomViewCell.DataBuilder().setView(communitiesFooter));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder sender) {
        // Lookup item selected
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // Other cell ids are ignored. The group ParseObject is stored in the application cache and
        // only its cache id travels in the intent. The group is read from the connection entry of
        // the cell's DataBuilder.
        if (cell.id.equals("group")) {
            // Show profile for selected group
            final Intent intent = new Intent(getContext(), GroupProfileActivity.class);
            // Pass ParseObject via Cached id
            intent.putExtra("cacheId", MyApplication.cacheParseObject((ParseObject) ((ConnectionView.DataBuilder)cell.data).get("connection")));
            getContext().startActivity(intent);
        }
    }

    @Override
    public void DoSearch(String text) {
        // Unchanged text skips the refresh, so repeated search events with the same text start no
        // new queries.
        if (!text.equals(searchToken) ) {
            searchToken = text;
            refresh();
        }
    }

    /**
     * Get the title of fragment
     */
    @Override
    public String getTitle() {
        return "Groups";
    }
    
}
