/*
 * Shows one group's profile from a cached Parse object. A shared header holds the name, member
 * count, theme photo and color, and up to seven member faces. Below it, tab-specific content fills
 * a single RecyclerView whose sections live in the adapter's TableMap. fetchDataAndState runs on
 * every onStart, on pull-to-refresh and after a join request; it refetches the group, works out
 * whether the current user is admin or member, then calls doSetup, which picks the visible
 * controls, sets up the tabs and loads the header. Each tab loader queries Parse in the background
 * and rebuilds the sections named "tab_data", leaving the "header" section in place.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionListLayout;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.NotificationUtils;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.CreateMessageDialog;
import com.torratec.pogo.views.Dialogs.ImportCalendarEventsDialog;
import com.torratec.pogo.views.Dialogs.NotificationDialog;
import com.torratec.pogo.views.TableCells.AnnouncementCell;
import com.torratec.pogo.views.TableCells.ConnectionEntryCell;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.MessageCell;
import com.torratec.pogo.views.TableCells.MoreCell;
import com.torratec.pogo.views.TableCells.TextCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter reports cell taps to this activity, and onItemClicked picks an action from each
 * cell's id string.
 */
public class GroupProfileActivity extends BaseActivity implements ClickableViewHolder.OnItemClickListener {
    RecyclerAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * setupTabs stores these tags on the tab buttons, and the tab click listener hands them back
     * to loadDataForTab. setupTabs assigns only the schedule, messages, members and carpool-group
     * tags.
     */
    static final String TAB_SCHEDULE = "schedule";
    static final String TAB_ACTIVITY_FEED = "feed";
    static final String TAB_MEMBERS = "members";
    static final String TAB_CONNECTIONS = "connections";
    static final String TAB_MESSAGES = "messages";
    static final String TAB_ANNOUNCEMENTS = "announcements";
    static final String TAB_CARPOOL_GROUPS = "carpoolgroups";

    /**
     * Stays empty until setupTabs picks a default; afterwards it keeps the last chosen tab, so a
     * refresh reloads the same tab. The members and carpools loaders compare it with their own tag
     * and drop results that arrive after the user has moved to another tab.
     */
    String currentTab = "";

    /**
     * These values are passed as the third argument of addSection by the members and carpools
     * loaders to order their sections.
     */
    static class ConnectionsSectionOrder {
        public static final int MAP_HEADER = 1;
        public static final int ADMIN = 2;
        public static final int MY_CARPOOLS = 3;
        public static final int RELATED_GROUPS = 4;
        public static final int MEMBERS = 4;
    }

    View header;

    NavigationBar navBar;
    TextView lblName;
    TextView lblDetails;
    ParseCircleImageView imgPhoto;
    View bannerView;

    View tabsView;
    /**
     * Three tab buttons; their tags, labels and icons are only filled in by setupTabs.
     */
    View btnTab1, btnTab2, btnTab3;

    /**
     * Both flags are reset to false at the start of every fetchDataAndState and set again once the
     * group and membership status are known; doSetup and the loaders read them.
     */
    boolean isAdmin = false;
    boolean isMember = false;
    View outdoorsActions, btnJoin;

    /**
     * Inflated once in onCreate and reused as custom cells by the schedule and feed loaders; the
     * feed loader rewrites the empty view's text each time it uses it.
     */
    View setupRideCell;
    View emptyFeedView;
    View emptyRidesView;

    ConnectionListLayout membersLayout;
    View calendarImportView;
    /**
     * The group being shown, taken from the application cache in onCreate and replaced by the
     * freshly fetched copy in fetchDataAndState.
     */
    ParseObject group;

    /**
     * Inflated once in onCreate and reused as custom cells, so the click listeners wired there
     * stay attached across reloads.
     */
    View relatedGroupsHeaderView, memberMapCell, membersListHeader, carpoolsFooter, membersFooter;

    /**
     * loadMembers fills this with the full member list sorted by distance. The map button sends
     * whatever it holds, so it stays empty until the members tab has loaded.
     */
    List<ParseObject> allMembers = new ArrayList<>();
    /**
     * fetchDataAndState appends the admin's invited public users here.
     */
    Utils.LocalAndPogoContacts invites = new Utils.LocalAndPogoContacts();
    /**
     * The group's admin pointer, refreshed by fetchDataAndState. When it is null the message-admin
     * button is hidden and the Admin section is skipped.
     */
    ParseObject admin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The caller passes a key into the application's object cache rather than the object
            // itself. Every screen this activity opens gets its object the same way, under
            // "cacheId".
            group = MyApplication.getCachedParseObject(extras.getString("cacheId"));
            int ridesCreated = extras.getInt("ridesCreated");
            // A nonzero ridesCreated count prepares a notification dialog in resultDialog, a field
            // inherited rather than declared here.
            if (ridesCreated != 0) {
                resultDialog = new NotificationDialog();
                ((NotificationDialog) resultDialog).setLayoutId(R.layout.dialog_notify_ride_request_sent);
            }
        }

        adapter = new RecyclerAdapter(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(this));
        adapter.setOnItemClickListener(this);

        //header view is shared so it's in member variable
        header = findViewById(R.id.headerContainer);
        // The header becomes the only cell of a "header" section. Tab loaders only replace
        // "tab_data" sections, so the header stays at the top of the list.
        adapter.tableMap.addSection("header").addCellWithId("header")
                .setTypeId(R.id.custom_view_cell).setData(new CustomViewCell.DataBuilder().setView(header));
        adapter.notifyDataSetChanged();

        //header view
        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lblName = (TextView) header.findViewById(R.id.lblName);
        lblDetails = (TextView) header.findViewById(R.id.lblDetails);
        imgPhoto = (ParseCircleImageView) findViewById(R.id.imgPhoto);
        bannerView = findViewById(R.id.imgBanner);
        tabsView = findViewById(R.id.tabs);
        membersLayout = ((ConnectionListLayout) findViewById(R.id.members));
        // The add button stays hidden until loadHeader decides, based on membership, whether to
        // show it.
        membersLayout.btnAdd.setVisibility(View.GONE);
        outdoorsActions = findViewById(R.id.outdoorsActions);
        btnJoin = findViewById(R.id.btnJoin);
        // For non-members this sends a join request; doSetup hides the button once the user is a
        // member.
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doJoinRequest();
            }
        });

        // A single listener serves all three tab buttons. It clears every selection, marks the
        // tapped button and loads content for the tag that setupTabs stored on it.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnTab1.setSelected(false);
                btnTab2.setSelected(false);
                btnTab3.setSelected(false);
                view.setSelected(true);
                loadDataForTab((String) view.getTag());
            }
        };
        btnTab1 = findViewById(R.id.btnTab1);
        btnTab2 = findViewById(R.id.btnTab2);
        btnTab3 = findViewById(R.id.btnTab3);
        // Tab 1 starts selected because setupTabs gives it the default tab for both group types.
        btnTab1.setSelected(true);
        btnTab2.setSelected(false);
        btnTab3.setSelected(false);
        btnTab1.setOnClickListener(tabClickListener);
        btnTab2.setOnClickListener(tabClickListener);
        btnTab3.setOnClickListener(tabClickListener);

        setupRideCell = View.inflate(this, R.layout.view_create_ride_cell, null);
        emptyFeedView = View.inflate(this, R.layout.view_empty_section, null);
        emptyRidesView = View.inflate(this, R.layout.view_empty_schedule, null);

        // Opens the group editor with this group's id as parentGroupId. loadCarpools lists groups
        // whose parent is this group. Used by the related-groups header and both carpool footer
        // buttons; does nothing before a group is set.
        View.OnClickListener addSubgroupListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (group == null) {
                    return;
                }
                Intent intent = new Intent(GroupProfileActivity.this, AddEditGroupActivity.class);
                intent.putExtra("parentGroupId", group.getObjectId());
                startActivity(intent);
            }
        };
        relatedGroupsHeaderView = View.inflate(this, R.layout.cell_related_groups_header, null);
        // Hidden until doSetup shows it for members.
        relatedGroupsHeaderView.findViewById(R.id.btnAction).setVisibility(View.GONE);
        relatedGroupsHeaderView.findViewById(R.id.btnAction).setOnClickListener(addSubgroupListener);

        memberMapCell = View.inflate(this, R.layout.cell_member_map, null);
        memberMapCell.findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GroupProfileActivity.this, UserMapActivity.class);
                // allMembers is only filled after the members tab loads; before that the map
                // receives an empty list.
                UserMapActivity.serializeUsersToIntent(intent, allMembers);
                startActivity(intent);
            }
        });

        membersListHeader = View.inflate(this, R.layout.cell_members_header, null);
        membersListHeader.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the same invite flow as the members footer and the header add button.
                doInvite();
            }
        });

        carpoolsFooter = View.inflate(this, R.layout.cell_carpools_footer, null);
        carpoolsFooter.findViewById(R.id.btn1).setOnClickListener(addSubgroupListener);
        carpoolsFooter.findViewById(R.id.btn2).setOnClickListener(addSubgroupListener);

        membersFooter = View.inflate(this, R.layout.cell_members_footer, null);
        membersFooter.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doInvite();
            }
        });

        // Tabs stay hidden until setupTabs learns the user is a member.
        tabsView.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner stops at once; progress for the refetch is shown through the
                // progress dialog instead.
                fetchDataAndState();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        calendarImportView = View.inflate(this, R.layout.view_import_events_header, null);
        calendarImportView.findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calendar import dialog for the current group.
                ImportCalendarEventsDialog dialog = new ImportCalendarEventsDialog();
                dialog.setGroup(group);
                dialog.show(getSupportFragmentManager(), "import calendar");
            }
        });

        header.findViewById(R.id.btnMsgAdmin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // admin is null before fetchDataAndState finishes or when the group has no admin,
                // and the tap is then ignored.
                if (admin == null) {
                    return;
                }
                showProgressDialog();
                // Gets the chat for a list holding only the admin's id, then opens ChatActivity
                // with the chat's cache key if no error came back.
                Utils.getChatForUsers(new ArrayList<String>() {{
                    add(admin.getObjectId());
                }}, new Utils.CompletionHandler<ParseObject>() {
                    @Override
                    public void onComplete(ParseObject chat, Object e) {
                        hideProgressDialog();
                        if (!Utils.handleParseError(GroupProfileActivity.this, (com.parse.ParseException) e)) {
                            Intent intent = new Intent(GroupProfileActivity.this, ChatActivity.class);
                            intent.putExtra("cacheId", MyApplication.cacheParseObject(chat));
                            startActivity(intent);
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores a fresh cache key for the current group under "cacheId". Nothing is saved when no
        // group was passed in.
        if (group != null) {
            outState.putString("cacheId", MyApplication.cacheParseObject(group));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Records a page view each time the screen comes to the foreground.
        Utils.trackPageView(this, "Group Details");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refetching on every start keeps the header, role and tabs current after the user returns
        // from screens such as the group editor or the invite screen.
        fetchDataAndState();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // INVITES_SENT is the request code doInvite uses for the admin invite screen.
        if (requestCode == Constants.ActivityCodes.INVITES_SENT && resultCode == RESULT_OK) {
            new AlertDialog.Builder(this).setTitle("Invite sent").setMessage("Great! We've sent everyone an invite and will notify you when they accept").setPositiveButton("Ok", null).show();
        }
    }

    /**
     * Clears the admin and both role flags first, so nothing from a previous load drives
     * visibility while the fetch runs. With no group it stops after the reset.
     */
    void fetchDataAndState() {
        admin = null;
        isAdmin = false;
        isMember = false;

        if (group == null) {
            return;
        }
        showProgressDialog();
        // Every later step waits for this group fetch. A null result without an error only closes
        // the progress dialog.
        group.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (!Utils.handleParseError(GroupProfileActivity.this, e)) {
                    if (object == null) {
                        hideProgressDialog();
                        return;
                    }
                    group = object;
                    // The admin is a pointer. fetchIfNeeded fills its fields in the background and
                    // then replaces the field, while the checks below use the pointer as it
                    // stands.
                    admin = group.getParseObject("admin");
                    if (admin != null) {
                        showProgressDialog();
                        admin.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                admin = object;
                                hideProgressDialog();
                            }
                        });
                    }

                    // Only the admin loads the invite list, and only when the group has a non-null
                    // "invites" list.
                    if (Utils.isMe(admin) && group.containsKey("invites") && group.getList("invites") != null) {
                        List invitedObjects = group.getList("invites");
                        List<ParseUser> users = new ArrayList<>();
                        List<ParseObject> publicUsers = new ArrayList<>();
                        // Users go into one list and other Parse objects are treated as public
                        // users directly. Entries of any other type are dropped.
                        for (Object object1 : invitedObjects) {
                            if (object1 instanceof ParseUser) {
                                users.add((ParseUser) object1);
                            }
                            else if (object1 instanceof ParseObject) {
                                // Invited phone contacts are stored as maps and are skipped.
                                publicUsers.add((ParseObject) object1);
                            }
                        }
                        showProgressDialog();
                        // This takes two round trips. Users are fetched first so their publicUser
                        // pointers can be read; then all public users, both direct and derived,
                        // are fetched together and appended to invites.
                        ParseObject.fetchAllIfNeededInBackground(users, new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> objects, ParseException e) {
                                if (!Utils.handleParseError(GroupProfileActivity.this, e)) {
                                    for (ParseUser object : objects) {
                                        // Each fetched user adds its publicUser pointer to the
                                        // same list as the directly invited public users.
                                        publicUsers.add(object.getParseObject("publicUser"));
                                    }
                                    showProgressDialog();
                                    ParseObject.fetchAllIfNeededInBackground(publicUsers, new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if (!Utils.handleParseError(GroupProfileActivity.this, e)) {
                                                for (ParseObject object : objects) {
                                                    invites.add(object);
                                                }
                                            }
                                            hideProgressDialog();
                                        }
                                    });
                                }
                                hideProgressDialog();
                            }
                        });
                    }

                    // The admin counts as a member without a server check; everyone else needs the
                    // membership status call.
                    if (Utils.isMe(admin)) {
                        isAdmin = true;
                        isMember = true;
                        doSetup();
                    }
                    else {
                        isMember = false;
                        showProgressDialog();
                        Utils.getGroupMembershipStatus(group, new Utils.CompletionHandler() {
                            @Override
                            public void onComplete(Object statusObj, Object error) {
                                if (!Utils.handleParseError(GroupProfileActivity.this, (ParseException) error)) {
                                    Constants.ConnectionStatus status = (Constants.ConnectionStatus) statusObj;
                                    // Only Connected counts as membership. Pending or any other
                                    // status keeps the user outside, and setupJoinButton reflects
                                    // that status.
                                    isMember = status == Constants.ConnectionStatus.Connected;
                                    setupJoinButton(status);
                                    // doSetup runs only after a status arrives without error; on
                                    // error the screen keeps whatever layout it had.
                                    doSetup();
                                }
                                hideProgressDialog();
                            }
                        });
                    }
                }
                // Closes the dialog opened for the group fetch; each nested request shows and
                // hides its own.
                hideProgressDialog();
            }
        });
    }

    /**
     * Expects group to be loaded and isMember, isAdmin and admin already set; fetchDataAndState
     * calls it only after that point.
     */
    void doSetup() {
        navBar.btnRight.setVisibility(isMember ? View.VISIBLE : View.GONE);
        if (isMember) {
            navBar.btnRight.setVisibility(View.VISIBLE);
            // Admins get an edit icon and other members a more icon. Both open showOptionsMenu,
            // which branches on isAdmin again.
            navBar.btnRight.setIcon(isAdmin ? R.drawable.edit : R.drawable.more);
            navBar.btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsMenu();
                }
            });
            // Join is hidden for members. For non-members setupJoinButton has already set its
            // label and state.
            btnJoin.setVisibility(View.GONE);
        }

        relatedGroupsHeaderView.findViewById(R.id.btnAction).setVisibility(isMember ? View.VISIBLE : View.GONE);

        lblName.setText(group.getString("name"));
        // The outdoors actions, join and message-admin, are shown only to non-members.
        outdoorsActions.setVisibility(isMember ? View.GONE : View.VISIBLE);
        outdoorsActions.findViewById(R.id.btnMsgAdmin).setVisibility(admin != null ? View.VISIBLE : View.GONE);

        setupTabs();

        loadHeader();

        // Non-members get an About section instead of tabs.
        if (!isMember) {
            loadOutdoorsData();
        }

        // Builds the details line from type and count. Type 0 with count 3 gives "Carpool Group |
        // 3 members"; any other type with count 1 gives "Community Group | 1 member".
        lblDetails.setText((group.getInt("type") == 0 ? "Carpool Group" : "Community Group") + " | " + group.getInt("count") + " member" + (group.getInt("count") > 1 ? "s" : ""));
        showProgressDialog();
        // The theme is applied only when the fetch had no error and the activity is still alive,
        // since the callback can arrive after the screen closes.
        group.getParseObject("theme").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && !isFinishing() && !isDestroyed()) {
                    imgPhoto.setParseFile(object.getParseFile("picture"));
                    // The theme color is stored as hex digits without "#", so the prefix is added
                    // before parsing; the banner and nav bar share this color.
                    bannerView.setBackgroundColor(Color.parseColor("#" + object.getString("color")));
                    navBar.setBackgroundColor(Color.parseColor("#" + object.getString("color")));
                }
                hideProgressDialog();
            }
        });

        ((TextView) memberMapCell.findViewById(R.id.lblTitle)).setText("Browse members in your area");
    }

    /**
     * Maps a membership status to the join button. Pending gives a disabled blue "Request sent",
     * Connected a disabled green "Join", and any other status an enabled green "Join".
     */
    void setupJoinButton(Constants.ConnectionStatus status) {
        String btnText = "Join";
        int btnBg = R.drawable.button_green_rounded;
        if (status == Constants.ConnectionStatus.Pending) {
            btnText = "Request sent";
            btnBg = R.drawable.button_blue_rounded;
        }
        btnJoin.setEnabled(status != Constants.ConnectionStatus.Pending && status != Constants.ConnectionStatus.Connected);
        ((TextView) btnJoin.findViewById(R.id.lbl)).setText(btnText);
        btnJoin.setBackgroundResource(btnBg);
    }

    /**
     * For non-members this only hides the tab bar. For members it labels the buttons by group
     * type, picks a default tab if none was chosen yet and loads the current tab.
     */
    void setupTabs() {
        if (!isMember) {
            tabsView.setVisibility(View.GONE);
            return;
        }

        // Type 0 groups get three tabs, Rides, Messages and Members, with Rides as the default.
        if (group.getInt("type") == 0) {
            tabsView.setVisibility(View.VISIBLE);

            btnTab1.setTag(TAB_SCHEDULE);
            ((TextView) btnTab1.findViewById(R.id.lblTitle)).setText("Rides");
            ((ImageView) btnTab1.findViewById(R.id.imgTabIcon)).setImageResource(R.drawable.plan_carpool);

            btnTab2.setTag(TAB_MESSAGES);
            ((TextView) btnTab2.findViewById(R.id.lblTitle)).setText("Messages");
            ((ImageView) btnTab2.findViewById(R.id.imgTabIcon)).setImageResource(R.drawable.annoucements);

            btnTab3.setTag(TAB_MEMBERS);
            ((TextView) btnTab3.findViewById(R.id.lblTitle)).setText("Members");
            ((ImageView) btnTab3.findViewById(R.id.imgTabIcon)).setImageResource(R.drawable.members);

            if (TextUtils.isEmpty(currentTab)) {
                currentTab = TAB_SCHEDULE;
            }
            loadDataForTab(currentTab);

        }
        else {
            // All other types get two tabs, Members and Carpools, with Members as the default; the
            // third button is hidden.
            btnTab1.setVisibility(View.VISIBLE);
            btnTab1.setTag(TAB_MEMBERS);
            ((TextView) btnTab1.findViewById(R.id.lblTitle)).setText("Members");
            ((ImageView) btnTab1.findViewById(R.id.imgTabIcon)).setImageResource(R.drawable.members);

            btnTab2.setTag(TAB_CARPOOL_GROUPS);
            ((TextView) btnTab2.findViewById(R.id.lblTitle)).setText("Carpools");
            ((ImageView) btnTab2.findViewById(R.id.imgTabIcon)).setImageResource(R.drawable.white_car);

            btnTab3.setVisibility(View.GONE);

            if (TextUtils.isEmpty(currentTab)) {
                currentTab = TAB_MEMBERS;
            }
            loadDataForTab(currentTab);
            tabsView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs only for non-members with a loaded group. It replaces tab content with an About section
     * holding the description, or with nothing when the description is empty.
     */
    void loadOutdoorsData() {
        if (isMember || group == null) {
            return;
        }
        adapter.tableMap.removeSection("tab_data");

        if (!TextUtils.isEmpty(group.getString("description"))) {
            // The About section uses order 1 and a white header, and holds a single text cell.
            adapter.tableMap.addSection("tab_data", "About", 1).setHeaderType(R.id.section_header_white)
                    .addCellWithId("about").setTypeId(R.id.text_cell).setData(new TextCell.DataBuilder().setMessage(group.getString("description")));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Loads upcoming rides for this group in two round trips: a query for matching rides, then a
     * cloud function that returns full ride data for their ids.
     */
    void loadSchedule() {
        if (group == null) {
            return;
        }
        showProgressDialog();
        // Matches rides whose groups include this group, with status 0, 1 or 2, type 0, and a date
        // on or after Utils.dateOnly of the current time, ordered by date and time.
        com.parse.ParseQuery.getQuery("Ride")
                .whereEqualTo("groups", group)
                .whereContainedIn("status", new ArrayList<Object>() {{
                    add(Integer.valueOf(0));
                    add(Integer.valueOf(1));
                    add(Integer.valueOf(2));
                }})
                .whereEqualTo("type", 0)
                .whereGreaterThanOrEqualTo("date", Utils.dateOnly(new Date()))
                .include("driver").include("segments")
                .addAscendingOrder("date").addAscendingOrder("time")
                .findInBackground(new FindCallback<ParseObject>() {
                    public void done(final List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            showProgressDialog();
                            // The ids from the first query are sent as objectIds. The cloud
                            // function's returned list, not the query result, is what gets
                            // displayed.
                            ParseCloud.callFunctionInBackground("GetBatchRideData", new HashMap<String, Object>() {{
                                put("objectIds", Utils.objectIds(objects));
                            }}, new FunctionCallback<List<ParseObject>>() {
                                @Override
                                public void done(List<ParseObject> rides, ParseException e) {
                                    // tab_data is rebuilt only after the second response. The
                                    // setup-ride cell always comes first, even when there are no
                                    // rides or the call fails.
                                    adapter.tableMap.removeAllSections("tab_data");
                                    adapter.tableMap.addSection("tab_data", null).addCellWithId("setup_ride")
                                            .setTypeId(R.id.custom_view_cell)
                                            .setData(new CustomViewCell.DataBuilder().setView(setupRideCell));
                                    if (!Utils.handleParseError(GroupProfileActivity.this, e) && !rides.isEmpty()) {
                                        Utils.sortRidesAscending(rides);
                                        TableMap.TableSection section = null;
                                        String lastDate = "";
                                        // Rides are grouped by their friendly date string, and a
                                        // new section starts whenever it changes, so sorted input
                                        // gives one section per day. For example, rides for today,
                                        // today and tomorrow produce two sections holding two
                                        // cells and one cell.
                                        for (ParseObject ride : rides) {
                                            String dateStr = Utils.friendlyDateOrToday(ride.getDate("date"));
                                            if (!dateStr.equals(lastDate)) {
                                                section = adapter.tableMap.addSection("tab_data", dateStr);
                                                section.showSeparators(R.layout.cell_section_separator_small);
                                                lastDate = dateStr;
                                            }
                                            section.addCellWithId("ride").setData(ride).setTypeId(R.id.ride_card);
                                        }
                                    }
                                    else {
                                        // Reached both on error and when the list is empty; either
                                        // way the empty schedule view appears below the setup
                                        // cell.
                                        adapter.tableMap.addSection("tab_data").addCellWithId("empty_rides")
                                                .setTypeId(R.id.custom_view_cell)
                                                .setData(new CustomViewCell.DataBuilder().setView(emptyRidesView));
                                    }
                                    adapter.notifyDataSetChanged();
                                    hideProgressDialog();
                                }
                            });
                        }
                        // Closes the dialog opened for the first query; the cloud call shows and
                        // closes its own.
                        hideProgressDialog();
                    }
                });
    }

    /**
     * Loads this group's status-0 notifications, newest first, with group, sender and related
     * objects included, and groups them into date buckets by creation time.
     */
    void loadActivityFeed() {
        if (group == null) {
            return;
        }
        showProgressDialog();

        ParseQuery query = new ParseQuery<>("Notification");
        query.whereEqualTo("status", 0);
        query.whereEqualTo("group", group);
        query.include("group");
        query.include("fromUser");
        query.include("objects");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (!Utils.handleParseError(GroupProfileActivity.this, e) && !objects.isEmpty()) {
                    TableMap.TableSection section = null;
                    String lastDateGroup = "";
                    for (ParseObject object : objects) {
                        String headerStr = Utils.todayYesterdayLastWeekOrOlder(object.getCreatedAt());
                        // Because results are newest first, each bucket returned by
                        // todayYesterdayLastWeekOrOlder arrives as one run and forms a single
                        // section.
                        if (!headerStr.equals(lastDateGroup)) {
                            section = adapter.tableMap.addSection("tab_data", headerStr);
                            lastDateGroup = headerStr;
                        }
                        // Both the cell data and the cell type come from NotificationUtils, so
                        // each notification kind draws its own cell.
                        section.addCellWithId("notification").setData(NotificationUtils.getCellDataForNotification(object, GroupProfileActivity.this)).setTypeId(NotificationUtils.getNotificationCellType(object));
                    }
                }
                else {
                    ((TextView) emptyFeedView.findViewById(R.id.lblTitle)).setText("Looks like there is no activity for this group.");
                    ((TextView) emptyFeedView.findViewById(R.id.lblMessage)).setText("Announcements and notifications for this group will show up here when available.");
                    // Empty and failed loads both show the shared empty view with feed-specific
                    // text.
                    adapter.tableMap.addSection("tab_data", null)
                            .addCellWithId("empty").setTypeId(R.id.custom_view_cell).setData(new CustomViewCell.DataBuilder().setView(emptyFeedView));
                }
                adapter.notifyDataSetChanged();
                hideProgressDialog();
            }
        });
    }

    /**
     * Fills the header's member strip. Members read the members relation directly, while
     * non-members query the PublicUser records whose user is in that relation.
     */
    void loadHeader() {
        showProgressDialog();
        ParseRelation relation = group.getRelation("members");
        ParseQuery query = relation.getQuery();
        if (!isMember) {
            query = ParseQuery.getQuery("PublicUser").whereMatchesQuery("user", relation.getQuery());
        }
        // Seven results cover the larger of the two display limits below.
        query.setLimit(7);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (!Utils.handleParseError(GroupProfileActivity.this, e)) {

                    membersLayout.btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doInvite();
                        }
                    });
                    // The add button is shown only to members and starts doInvite.
                    membersLayout.btnAdd.setVisibility(isMember ? View.VISIBLE : View.GONE);
                    membersLayout.removeAllConnections();
                    // Members see at most six faces next to the add button; non-members see up to
                    // seven.
                    int max = isMember ? 6 : 7;
                    for (int i = 0; i < max && i < objects.size(); i++) {
                        ParseObject connection = objects.get(i);
                        membersLayout.addConnection(connection);
                    }

                    // When no members come back, the admin alone is shown.
                    if (objects.isEmpty() && admin != null) {
                        membersLayout.addConnection(admin);
                    }
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Loads up to 1000 members for the members tab. It builds a map cell, then an Admin section if
     * the admin is among them, then all other members sorted by distance, then the invite footer.
     */
    void loadMembers() {
        if (group == null) {
            return;
        }
        ParseRelation relation = group.getRelation("members");
        ParseQuery query = relation.getQuery();
        if (!isMember) {
            // As in loadHeader, non-members get PublicUser records instead of the relation's
            // objects.
            query = ParseQuery.getQuery("PublicUser").whereMatchesQuery("user", relation.getQuery());
        }
        
        query.setLimit(1000);
        showProgressDialog();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // Results are dropped if the user left the members tab before they arrived, so
                // another tab's sections are not mixed in.
                if (!Utils.handleParseError(GroupProfileActivity.this, e) && TAB_MEMBERS.equals(currentTab)) {
                    TableMap.TableSection section = adapter.tableMap.addSection("tab_data", null, ConnectionsSectionOrder.MAP_HEADER);
                    section.addCellWithId("customHeader").setTypeId(R.id.custom_view_cell)
                            .setData(new CustomViewCell.DataBuilder().setView(memberMapCell));

                    //show the admin in a section of its own if they are among the members
                    allMembers = new ArrayList<>();
                    allMembers.addAll(objects);
                    if (admin != null) {
                        for (ParseObject member : allMembers) {
                            if (Utils.areSameUser(admin, member)) {
                                // The Admin section uses order 2; the loop stops at the first
                                // match, so the admin appears once.
                                section = adapter.tableMap.addSection("tab_data", "Admin", 2);
                                section.setHeaderType(R.id.section_header_white).addCellWithId("admin").setTypeId(R.id.connection_entry_cell).setData(new ConnectionEntryCell.DataBuilder().setParseObject(admin));
                                section.addSeparator(R.layout.cell_section_separator_small);
                                break;
                            }
                        }
                    }

                    // Sorts by distance in miles from the current user. A member without a
                    // location, or every member when the current user has none, gets distance 0
                    // and sorts first. Collections.sort is stable, so ties keep query order.
                    // Distances 5, none and 2 sort to none, 2, 5.
                    Collections.sort(allMembers, new Comparator<ParseObject>() {
                        @Override
                        public int compare(ParseObject lhs, ParseObject rhs) {
                            ParseGeoPoint lhsCoord = lhs.getParseGeoPoint("location");
                            ParseGeoPoint rhsCoord = rhs.getParseGeoPoint("location");
                            ParseGeoPoint myCoord = ParseUser.getCurrentUser().getParseGeoPoint("location");
                            double lhsDistance = 0;
                            double rhsDistance = 0;
                            if (myCoord != null) {
                                if (lhsCoord != null) {
                                    lhsDistance = myCoord.distanceInMilesTo(lhsCoord);
                                }
                                if (rhsCoord != null) {
                                    rhsDistance = myCoord.distanceInMilesTo(rhsCoord);
                                }
                            }
                            return Double.compare(lhsDistance, rhsDistance);
                        }
                    });

                    section = null;
                    for (ParseObject object : allMembers) {
                        // The admin is skipped here whether or not an Admin section was added
                        // above.
                        if (Utils.areSameUser(object, admin)) {
                            continue;
                        }
                        // The titled section is created at the first non-admin member, so a group
                        // with no other members shows no empty "Members" header.
                        if (section == null) {
                            section = adapter.tableMap.addSection("tab_data", "Members", ConnectionsSectionOrder.MEMBERS).setHeaderType(R.id.section_header_white);
                        }
                        section.addCellWithId("member").setTypeId(R.id.connection_entry_cell).setData(new ConnectionEntryCell.DataBuilder().setParseObject(object));
                        section.addSeparator(R.layout.view_separator);
                    }
                    if (section == null) {
                        // With no other members, an untitled section is created just to hold the
                        // footer.
                        section = adapter.tableMap.addSection("tab_data", null, ConnectionsSectionOrder.MEMBERS);
                    }
                    section.addCellWithId("customFooter").setTypeId(R.id.custom_view_cell)
                            .setData(new CustomViewCell.DataBuilder().setView(membersFooter));
                    adapter.notifyDataSetChanged();
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Loads child groups of this group (parent is this group, type 0), sorted by name, up to 1000,
     * with their theme included. They fill a header section and a list section that ends with the
     * carpools footer.
     */
    void loadCarpools() {
        showProgressDialog();
        ParseQuery.getQuery("Group")
                .whereEqualTo("parent", group)
                .whereEqualTo("type", 0)
                .include("theme")
                .orderByAscending("name")
                .setLimit(1000)
                .findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        // The same stale-tab guard as in loadMembers.
                        if (!Utils.handleParseError(GroupProfileActivity.this, e) && TAB_CARPOOL_GROUPS.equals(currentTab)) {
                            TableMap.TableSection section = adapter.tableMap.addSection("tab_data", null, ConnectionsSectionOrder.RELATED_GROUPS);
                            section.addCellWithId("customHeader").setTypeId(R.id.custom_view_cell)
                                    .setData(new CustomViewCell.DataBuilder().setView(relatedGroupsHeaderView));
                            // Both sections share the RELATED_GROUPS order; the header section is
                            // added first.
                            section = adapter.tableMap.addSection("tab_data", "Browse carpools to join", ConnectionsSectionOrder.RELATED_GROUPS).setHeaderType(R.id.section_header_white);
                            for (ParseObject object : objects) {
                                section.addCellWithId("group").setTypeId(R.id.connection_entry_cell).setData(new ConnectionEntryCell.DataBuilder().setParseObject(object));
                                section.addSeparator(R.layout.view_separator);
                            }
                            section.addCellWithId("customFooter").setTypeId(R.id.custom_view_cell)
                                    .setData(new CustomViewCell.DataBuilder().setView(carpoolsFooter));
                            section.addSeparator(R.layout.cell_section_separator_small);
                            adapter.notifyDataSetChanged();
                        }
                        hideProgressDialog();
                    }
                });
    }

    void loadConnections() {

    }

    /**
     * Loads announcement messages sent to this group, newest first. Admins get a "Make
     * Announcement" cell at the top, which onItemClicked handles.
     */
    void loadAnnouncements() {
        showProgressDialog();
        ParseQuery.getQuery("Message")
                .whereEqualTo("to", group)
                .whereEqualTo("type", Constants.MessageType.Announcement)
                .orderByDescending("createdAt")
                .findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (!Utils.handleParseError(GroupProfileActivity.this, e)) {
                            // On error nothing is added, so the tab stays as loadDataForTab left
                            // it.
                            adapter.tableMap.removeSection("tab_data");
                            TableMap.TableSection s1 = adapter.tableMap.addSection("tab_data");
                            s1.showSeparators(R.layout.cell_section_separator_small);
                            if (isAdmin) {
                                s1.addSeparator(R.layout.cell_section_separator_small);
                                s1.addCellWithId("makeAnnouncement").setTypeId(R.id.more_cell).setData(new MoreCell.DataBuilder().setTitle("Make Announcement"));
                                s1.addSeparator(R.layout.cell_section_separator_small);
                            }
                            for (ParseObject object : objects) {
                                // The date text uses updatedAt, as the abbreviated month date
                                // followed by " at " and the time.
                                s1.addCellWithId("announcement").setTypeId(R.id.announcement_cell).setData(new AnnouncementCell.DataBuilder().setTitle(object.getString("title")).setMessage(object.getString("message")).setDate(Utils.abbrevFriendlyMonthDate(object.getUpdatedAt()) + " at " + Utils.friendlyTime(object.getUpdatedAt())));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        hideProgressDialog();
                    }
                });
    }

    /**
     * Loads up to 1000 chat messages sent to this group, newest first, with senders included.
     * Members get an "Add Message" cell at the top.
     */
    void loadMessages() {
        showProgressDialog();
        adapter.tableMap.removeSection("tab_data");
        ParseQuery.getQuery("Message")
                .whereEqualTo("to", group)
                .whereEqualTo("type", Constants.MessageType.Message)
                .orderByDescending("createdAt")
                .include("from")
                .setLimit(1000)
                .findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        // The section and the add cell are built even when the query fails, so
                        // members can still post.
                        TableMap.TableSection section = adapter.tableMap.addSection("tab_data");
                        section.showSeparators(R.layout.cell_section_separator_small);
                        if (isMember) {
                            section.addSeparator(R.layout.cell_section_separator_small);
                            section.addCellWithId("postComment").setTypeId(R.id.more_cell).setData(new MoreCell.DataBuilder().setTitle("Add Message"));
                            section.addSeparator(R.layout.cell_section_separator_small);

                        }

                        if (!Utils.handleParseError(GroupProfileActivity.this, e) && !objects.isEmpty()) {
                            for (ParseObject object : objects) {
                                // The sender is the first entry of the message's "from" list, and
                                // that entry's full name becomes the cell title.
                                section.addCellWithId("message").setTypeId(R.id.message_cell).setData(new MessageCell.DataBuilder().setFromConnection(
                                        (ParseObject) object.getList("from").get(0)).setTitle(Utils.fullName((ParseObject) object.getList("from").get(0))).setDate(Utils.friendlyDateOrToday(object.getCreatedAt()) + " at " + Utils.friendlyTime(object.getUpdatedAt())).setMessage(object.getString("message")));
                            }
                        }

                        adapter.notifyDataSetChanged();
                        hideProgressDialog();
                    }
                });
    }

    /**
     * Central tab switch: it records the tab, clears all tab_data sections and redraws at once, so
     * old content vanishes while the loader queries. A tag without a case leaves the tab empty,
     * and the connections case adds nothing.
     */
    void loadDataForTab(String tagName) {
        currentTab = tagName;
        adapter.tableMap.removeAllSections("tab_data");
        adapter.notifyDataSetChanged();

        switch (tagName) {
            case TAB_ACTIVITY_FEED:
                loadActivityFeed();
                break;
            case TAB_ANNOUNCEMENTS:
                loadAnnouncements();
                break;
            case TAB_CARPOOL_GROUPS:
                loadCarpools();
                break;
            case TAB_CONNECTIONS:
                loadConnections();
                break;
            case TAB_MEMBERS:
                loadMembers();
                break;
            case TAB_MESSAGES:
                loadMessages();
                break;
            case TAB_SCHEDULE:
                loadSchedule();
                break;
        }
    }

    /**
     * The admin goes to the invite screen with request code INVITES_SENT, which triggers the
     * "Invite sent" alert. Others go to the share screen, which returns no result.
     */
    public void doInvite() {
        if (isAdmin) {
            Intent intent = new Intent(this, GroupInviteActivity.class);
            intent.putExtra("cacheId", MyApplication.cacheParseObject(group));
            startActivityForResult(intent, Constants.ActivityCodes.INVITES_SENT);
        }
        else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("cacheId", MyApplication.cacheParseObject(group));
            startActivity(intent);
        }
    }

    public void doJoinRequest() {
        // Sends the join request. On success the button shows Pending at once, then the full state
        // is refetched, which may turn the user into a member. A cancel changes nothing.
        Utils.doGroupJoin(this, group, new Utils.CompletionHandler() {
            @Override
            public void onComplete(Object o, Object e) {
                if (!Utils.handleParseError(GroupProfileActivity.this, (com.parse.ParseException) e)) {
                    setupJoinButton(Constants.ConnectionStatus.Pending);
                    fetchDataAndState();
                }
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    @Override
    public void onItemClicked(int i, ClickableViewHolder viewHolder) {
        // Positions index into the TableMap, and the ids set by the loaders choose the action. Ids
        // such as "member", "admin" or "notification" have no branch here.
        TableMap.TableCell cell = adapter.tableMap.getCell(i);
        // Only the announcements loader adds this cell, and only for admins.
        if (cell.id.equals("makeAnnouncement")) {
            CreateMessageDialog dialog = new CreateMessageDialog();
            dialog.setPageTracking("Announcement");
            dialog.setHint("Say something...");
            dialog.setTitle("Announcement");
            dialog.setListener(new FullscreenDialog.DialogListener() {
                @Override
                public void onDismiss(DialogFragment dialog) {
                    String msg = ((CreateMessageDialog) dialog).getMessage();
                    // An empty message saves nothing.
                    if (!TextUtils.isEmpty(msg)) {
                        ParseObject message = ParseObject.create("Message");
                        // Announcements are titled with the group name. "to" holds a list with the
                        // group, which the loaders' whereEqualTo("to", group) queries match
                        // because Parse matches array fields that contain the value.
                        message.put("title", group.getString("name"));
                        message.put("message", msg);
                        message.put("to", new ArrayList() {{
                            add(group);
                        }});
                        message.put("type", Constants.MessageType.Announcement);
                        message.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The announcements reload after the save whether or not it
                                // failed.
                                loadAnnouncements();
                                hideProgressDialog();
                            }
                        });
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
        else if (cell.id.equals("postComment")) {
            // Follows the same flow as the announcement cell, but saves an untitled message of
            // type Message and then reloads the messages tab.
            CreateMessageDialog dialog = new CreateMessageDialog();
            dialog.setPageTracking("Comment");
            dialog.setHint("Say something...");
            dialog.setTitle("Comment");
            dialog.setListener(new FullscreenDialog.DialogListener() {
                @Override
                public void onDismiss(DialogFragment dialog) {
                    String msg = ((CreateMessageDialog) dialog).getMessage();
                    if (!TextUtils.isEmpty(msg)) {
                        ParseObject message = ParseObject.create("Message");
                        message.put("message", msg);
                        message.put("to", new ArrayList() {{
                            add(group);
                        }});
                        message.put("type", Constants.MessageType.Message);
                        message.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                loadMessages();
                                hideProgressDialog();
                            }
                        });
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
        else if ("setup_ride".equals(cell.id)) {
            Intent intent = new Intent(this, SetupRideActivity.class);
            // Merges into any ride parameters the application already holds, putting a list with
            // this group under "invites" before SetupRideActivity opens.
            HashMap<String, Object> params = MyApplication.getRideParams();
            if (params == null) {
                params = new HashMap<>();
            }
            params.put("invites", new ArrayList<ParseObject>() {{
                add(group);
            }});
            MyApplication.setRideParams(params);
            startActivity(intent);
        }
        else if ("empty_rides".equals(cell.id)) {

        }
        else if (cell.id.equals("group")) {
            // Child carpool cells open another instance of this activity for that group.
            Intent intent = new Intent(this, GroupProfileActivity.class);
            intent.putExtra("cacheId", MyApplication.cacheParseObject(((ConnectionEntryCell.DataBuilder) cell.data).getParseObject()));
            startActivity(intent);
        }
    }

    /**
     * Admins go straight to the editor by group id; other members get a two-item list where index
     * 0 is Leave and Cancel does nothing.
     */
    void showOptionsMenu() {
        if (isAdmin) {
            //navigate to view to edit group
            Intent intent = new Intent(this, AddEditGroupActivity.class);
            intent.putExtra("groupId", group.getObjectId());
            startActivity(intent);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new String[]{"Leave", "Cancel"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        doLeave();
                    }
                }
            });
            builder.show();
        }

    }

    /**
     * Asks for confirmation, then calls the LeaveGroup cloud function with the group id. It closes
     * the screen on success and stays open on error.
     */
    void doLeave() {
        new AlertDialog.Builder(this).setTitle("Are you sure you want to leave this group?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                ParseCloud.callFunctionInBackground("LeaveGroup", new HashMap<String, Object>() {{
                    put("objectId", group.getObjectId());
                }}, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        hideProgressDialog();
                        if (!Utils.handleParseError(GroupProfileActivity.this, e)) {
                            finish();
                        }
                    }
                });
            }
        }).setNegativeButton("No", null).show();
    }
}
