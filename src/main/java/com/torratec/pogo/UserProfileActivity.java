/*
 * Shows a profile page for one cached Parse record, which may be a user, a record that points at a
 * user through "user", or a group, and lets the viewer act on it. On every resume the record is
 * fetched again. A record that carries a "user" pointer is swapped for that user. Then doSetup
 * fills in the header and starts separate background loads for children, contacts, cloud profile
 * data and the map. The loads share the fields userData and isMe, so doSetup must set isMe before
 * it starts them. The action buttons read userData when they are clicked, to send a connect
 * request, call, set up a ride or open a chat.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.WebImage;
import com.torratec.pogo.Utils.MapUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every handler and loader below reads the userData field, not a captured copy. After a resume
 * replaces the record, the next click or callback already uses the new one.
 */
public class UserProfileActivity extends BaseActivity {

    /**
     * The lite map inside mapContainer. setupMap hides the whole container when the record has no
     * location.
     */
    SupportMapFragment mapFragment;
    View mapContainer;

    NavigationBar navBar;

    /**
     * The record being shown. onCreate sets it from the application cache, and fetchDataAndState
     * later replaces it with the fetched object or its linked user. If the intent has no extras it
     * stays null, fetchDataAndState does nothing, and every section stays hidden.
     */
    ParseObject userData;

    GoogleMap map;
    List<MapUtils.MarkerRef> mapMarkers = new ArrayList<>();

    /**
     * Each *View is a section container that starts hidden, and each *Layout is the LinearLayout
     * inside it that rows are added to. The loaders clear a layout before filling it, so repeated
     * resumes don't stack duplicate rows.
     */
    View btnCall, btnConnect, btnSendMessage;
    View badgesView, familyView, groupsView, contactsView, mutualContactsView, mutualGroupsView, commentsView, drivenView, invitedByView;
    LinearLayout badgesLayout, familyLayout, groupsLayout, contactsLayout, mutualGroupsLayout, mutualContactsLayout, commentsLayout, drivenLayout, invitedByLayout;

    /**
     * Recomputed at the start of each doSetup. loadChildren, loadContacts, loadProfileData and
     * showOptionsMenu all branch on it, so it must be current before they run.
     */
    boolean isMe = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        // The record arrives as a key into MyApplication's object cache, not as a parcelled
        // object.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userData = MyApplication.getCachedParseObject(extras.getString("cacheId"));
        }

        navBar = (NavigationBar)findViewById(R.id.navBar);

        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        navBar.btnRight.setIcon(R.drawable.edit);
        // Hidden until doSetup confirms this is your own profile. The options menu checks isMe
        // again.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });
        navBar.lblTitle.setText("");

        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setVisibility(View.GONE);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Groups are titled from their "name" field; any other record goes through
                // Utils.fullName.
                String strName = userData.getClassName().equals("Group") ? userData.getString("name") : Utils.fullName(userData);
                new AlertDialog.Builder(UserProfileActivity.this)
                .setTitle("Invite to Connect?")
                .setMessage("We'll send an invite to " + strName + ". Once they confirm you will be connected!")
                .setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Map<String, String> params = new HashMap<>();
                        // A ParseUser is invited through its linked "publicUser" record, and any
                        // other record by its own id. If a user has no publicUser link, params
                        // stays empty.
                        if (userData instanceof ParseUser) {
                            if (userData.getParseObject("publicUser") != null) {
                                params.put("objectId", userData.getParseObject("publicUser").getObjectId());
                            }
                        }
                        else {
                            params.put("objectId", userData.getObjectId());
                        }
                        // Disabling the button blocks a second tap from sending a duplicate invite
                        // while the call runs. On success the button is hidden; on error it is
                        // enabled again.
                        btnConnect.setEnabled(false);

                        showProgressDialog();
                        ParseCloud.callFunctionInBackground("RequestConnection", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object o, ParseException e) {
                                hideProgressDialog();
                                // The success branch runs when handleParseError returns false,
                                // which is how every callback in this class tells success from
                                // failure.
                                if (!Utils.handleParseError(UserProfileActivity.this, e)) {
                                    Toast.makeText(UserProfileActivity.this, "Your request to connect has been sent.", Toast.LENGTH_SHORT).show();
                                    btnConnect.setVisibility(View.GONE);
                                }
                                else {
                                    btnConnect.setEnabled(true);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
            }
        });
        btnCall = findViewById(R.id.btnCall);
        btnCall.setVisibility(View.GONE);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable for ParseUser records, since doSetup shows the call button only
                // for them.
                Utils.callPhone(UserProfileActivity.this, Utils.getPhoneNumber(userData));
            }
        });

        findViewById(R.id.btnRide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserProfileActivity.this, SetupRideActivity.class);
                // Ride parameters are shared through MyApplication. Existing entries are kept and
                // only "invites" is overwritten with a one-element list holding this profile's
                // record, so SetupRideActivity opens with this person invited.
                HashMap<String, Object> rideData = MyApplication.getRideParams();
                if (rideData == null) {
                    rideData = new HashMap<>();
                }
                rideData.put("invites", new ArrayList<ParseObject>() {{
                    add(userData);
                }});
                MyApplication.setRideParams(rideData);
                startActivity(i);
            }
        });

        btnSendMessage = findViewById(R.id.btnMsg);
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.logEvent("action_send_message");
                List<String> users = new ArrayList<>();
                // Chats are looked up by user ids, so a PublicUser is mapped to its "user" pointer
                // first; any other class adds its own objectId.
                if (userData.getClassName().equals("PublicUser")) {
                    users.add(userData.getParseObject("user").getObjectId());
                }
                else {
                    users.add(userData.getObjectId());
                }
                showProgressDialog();
                Utils.getChatForUsers(users, new Utils.CompletionHandler<ParseObject>() {
                    @Override
                    public void onComplete(ParseObject response, Object error) {
                        hideProgressDialog();
                        // The completion handler passes the error as Object, so it is cast back to
                        // ParseException before the shared error check.
                        if (!Utils.handleParseError(UserProfileActivity.this, (ParseException)error)) {
                            Intent i = new Intent(UserProfileActivity.this, ChatActivity.class);
                            // ChatActivity gets the chat through the same cache-key scheme this
                            // activity uses for its own record.
                            i.putExtra("cacheId", MyApplication.cacheParseObject(response));
                            startActivity(i);
                        }
                    }
                });
            }
        });

        badgesView = findViewById(R.id.badgesView);
        familyView = findViewById(R.id.familyView);
        groupsView = findViewById(R.id.groupsView);
        contactsView = findViewById(R.id.contactsView);
        drivenView = findViewById(R.id.drivenView);
        mutualContactsView = findViewById(R.id.mutualContactsView);
        mutualGroupsView = findViewById(R.id.mutualGroupsView);
        commentsView = findViewById(R.id.commentsView);
        invitedByView = findViewById(R.id.invitedByView);

        // Most sections reuse the generic scrollLayout id, so each lookup is scoped to its own
        // container to get the right inner layout. Badges and comments use their own ids.
        badgesLayout = (LinearLayout)badgesView.findViewById(R.id.badgesLayout);
        familyLayout = (LinearLayout)familyView.findViewById(R.id.scrollLayout);
        groupsLayout = (LinearLayout)groupsView.findViewById(R.id.scrollLayout);
        contactsLayout = (LinearLayout)contactsView.findViewById(R.id.scrollLayout);
        drivenLayout = (LinearLayout)drivenView.findViewById(R.id.scrollLayout);
        mutualContactsLayout = (LinearLayout)mutualContactsView.findViewById(R.id.scrollLayout);
        mutualGroupsLayout = (LinearLayout)mutualGroupsView.findViewById(R.id.scrollLayout);
        commentsLayout = (LinearLayout)commentsView.findViewById(R.id.commentsLayout);
        invitedByLayout = (LinearLayout)invitedByView.findViewById(R.id.scrollLayout);

        // Every section starts hidden, and the loaders reveal only the ones that have content.
        // Family is the one section shown even when empty, and only on your own profile.
        badgesView.setVisibility(View.GONE);
        familyView.setVisibility(View.GONE);
        groupsView.setVisibility(View.GONE);
        contactsView.setVisibility(View.GONE);
        drivenView.setVisibility(View.GONE);
        mutualContactsView.setVisibility(View.GONE);
        mutualGroupsView.setVisibility(View.GONE);
        commentsView.setVisibility(View.GONE);
        invitedByView.setVisibility(View.GONE);

        findViewById(R.id.orgView).setVisibility(View.GONE);
        findViewById(R.id.vehicleView).setVisibility(View.GONE);

        mapContainer = findViewById(R.id.mapContainer);
        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.liteMap);
        // Marks the display-only map view not clickable.
        mapFragment.getView().setClickable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (userData != null) {
            // Caches the current, possibly refreshed, record under the "cacheId" key of the saved
            // state.
            outState.putString("cacheId", MyApplication.cacheParseObject(userData));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.logEvent("Profile View");
    }

    @Override
    public void onResume() {
        Utils.trackPageView(this, "Profile");
        super.onResume();
        // Runs on every resume, so coming back from EditProfileActivity or AddEditChildActivity
        // renders the page again from server data.
        fetchDataAndState();
    }

    void fetchDataAndState() {
        if (userData != null) {
            // Make sure the data is fresh by fetching it now.
            showProgressDialog();
            // On a fetch error, doSetup is not called and the page keeps whatever it showed
            // before.
            userData.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject response, ParseException error) {
                    if (!Utils.handleParseError(UserProfileActivity.this, error)) {
                        // When the fetched record has a "user" pointer, the page renders that
                        // user. If fetching the user fails, userData keeps its current value and
                        // doSetup still runs.
                        if (response.getParseObject("user") != null) {
                            // It's a PublicUser object so get the user data for that
                            showProgressDialog();
                            response.getParseUser("user").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject response, ParseException error) {
                                    if (error == null) {
                                        userData = response;
                                    }
                                    doSetup();
                                    hideProgressDialog();
                                }
                            });
                        }
                        else {
                            userData = response;
                            doSetup();
                        }
                    }
                    // Pairs with the show before fetchInBackground and runs on every path. In the
                    // pointer case it runs right after the nested fetch starts, and that fetch has
                    // its own show and hide pair.
                    hideProgressDialog();
                }
            });
        }
    }

    void doSetup() {
        // userData may be a different object than on the last setup, so ownership is checked again
        // here.
        isMe = Utils.isMe(userData);
        View headerView = findViewById(R.id.headerView);
        headerView.setVisibility(View.VISIBLE);
        WebImage imgPhoto = (WebImage)headerView.findViewById(R.id.imgPhoto);
        imgPhoto.setParseFile(userData.getParseFile("picture"));
        TextView lblName = (TextView)headerView.findViewById(R.id.lblName);
        lblName.setText(Utils.fullName(userData));

        // Your own profile gets the edit button and no action row. For anyone else, a ParseUser
        // gets the call button with connect hidden, and any other record gets connect shown and
        // call hidden.
        if (isMe) {
            navBar.btnRight.setVisibility(View.VISIBLE);
            findViewById(R.id.actionButtons).setVisibility(View.GONE);
        }
        else {
            btnConnect.setVisibility(userData instanceof ParseUser ? View.GONE : View.VISIBLE);
            btnCall.setVisibility(userData instanceof ParseUser ? View.VISIBLE : View.GONE);

            showProgressDialog();
            // Checks the current user's "friendsRole" relation "users" for this record's objectId,
            // and an empty result means not connected. This check can only reveal the connect
            // button, never hide it. For example, a ParseUser missing from the relation ends up
            // with both call and connect visible.
            ParseUser.getCurrentUser().getParseObject("friendsRole")
                    .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // If the role fetch fails or returns nothing, the button stays as set above
                    // and no error is shown.
                    if (e == null && object != null) {
                        showProgressDialog();
                        ParseRole role = (ParseRole) object;
                        ParseQuery<ParseObject> query = role.getRelation("users").getQuery();
                        query.whereEqualTo("objectId", userData.getObjectId());
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    if (objects == null || objects.isEmpty()) {
                                        // They are NOT a friend, show the connect button
                                        btnConnect.setVisibility(View.VISIBLE);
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
        if (isMe) {
            // The distance and neighborhood line is only for other people's profiles;
            // loadProfileData fills it only when isMe is false.
            findViewById(R.id.lblDetails).setVisibility(View.GONE);
        }

        TextView lblAbout = (TextView)findViewById(R.id.lblAbout);
        // On your own profile the raw "about" text is shown with a hint, so an empty value still
        // prompts you. Others see Utils.userAbout's text.
        if (isMe) {
            lblAbout.setHint("Say something about yourself and your family.");
            lblAbout.setText(userData.getString("about") != null ? userData.getString("about") : "");
        }
        else {
            lblAbout.setText(Utils.userAbout(userData));
        }
        findViewById(R.id.imgPro).setVisibility(userData.getBoolean("pro") ? View.VISIBLE : View.GONE);

        // Badges are rebuilt from scratch on each setup. The Pro and carpool badges are added here
        // at once, and loadProfileData adds rides, license, background and child care badges after
        // them when its call returns.
        badgesLayout.removeAllViews();
        badgesView.setVisibility(View.GONE);
        if (userData.getBoolean("pro")) {
            addBadge(R.drawable.pro, "Pro Driver");
        }
        if (userData.getBoolean("wantCarpool")) {
            addBadge(R.drawable.carpoolbadge, "Seeking new carpools");
        }
        // These loaders run in the background on their own and may finish in any order. Each one
        // owns separate sections, and all of them read isMe, which is already set above.
        loadChildren();

        loadContacts();
        loadGroups();

        loadProfileData();

        setupMap();
    }

    void loadProfileData() {

        showProgressDialog();
        ParseCloud.callFunctionInBackground("GetProfileData", new HashMap<String, Object>() {{
            // The cloud function is keyed by the user's id: the record itself when it is a
            // ParseUser, otherwise its "user" pointer.
            put("userId", (userData instanceof ParseUser ? userData : userData.getParseObject("user")).getObjectId());
        }}, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> map, ParseException e) {
                if (!Utils.handleParseError(UserProfileActivity.this, e)) {
                    // Groups, trusted-by and the details line are filled only for other people.
                    // Organization, vehicle, drove-for, invited-by and badges below are filled for
                    // every profile.
                    if (!isMe) {
                        // Load groups
                        groupsView.setVisibility(View.GONE);
                        // Groups are shown whenever the key is present, even for an empty list.
                        // The other list sections also require a non-empty list.
                        if (map.containsKey("groups")) {
                            groupsView.setVisibility(View.VISIBLE);
                            groupsLayout.removeAllViews();
                            addConnectionViews((List)map.get("groups"), groupsLayout);
                        }

                        // Trusted by
                        contactsView.setVisibility(View.GONE);
                        if (map.containsKey("trustedBy") && !((List)map.get("trustedBy")).isEmpty()) {
                            contactsView.setVisibility(View.VISIBLE);
                            contactsLayout.removeAllViews();
                            addConnectionViews((List)map.get("trustedBy"), contactsLayout);
                        }

                        String strDetails = "";
                        // Builds the details line from distance and neighborhood, with the number
                        // formatted in the default locale. A distance of 2.04 and neighborhood
                        // "Eastside" give "Eastside | 2.0 miles away". A neighborhood with no
                        // Double distance gives "Eastside | ", and neither gives an empty line.
                        if (map.containsKey("distance") && map.get("distance") instanceof Double) {
                            strDetails = String.format("%.1f miles away", ((Double)map.get("distance")));
                        }
                        if (!TextUtils.isEmpty(userData.getString("neighborhood"))) {
                            strDetails = userData.getString("neighborhood") + " | " + strDetails;
                        }
                        TextView detailsLabel = (TextView)findViewById(R.id.lblDetails);
                        detailsLabel.setText(strDetails);
                    }

                    // Organization
                    View orgView = findViewById(R.id.orgView);
                    orgView.setVisibility(View.GONE);
                    // The value is cast to String, so the server must send a string for "org";
                    // "vehicle" below works the same way.
                    if (map.containsKey("org")) {
                        orgView.setVisibility(View.VISIBLE);
                        TextView lblOrg = (TextView)orgView.findViewById(R.id.lblOrg);
                        lblOrg.setText((String)map.get("org"));
                    }

                    // Vehicle
                    View vehicleView = findViewById(R.id.vehicleView);
                    vehicleView.setVisibility(View.GONE);
                    if (map.containsKey("vehicle")) {
                        vehicleView.setVisibility(View.VISIBLE);
                        TextView lblVehicle = (TextView)vehicleView.findViewById(R.id.lblVehicle);
                        lblVehicle.setText((String)map.get("vehicle"));
                    }

                    // Drove for
                    drivenView.setVisibility(View.GONE);
                    if (map.containsKey("givenRidesTo") && !((List)map.get("givenRidesTo")).isEmpty()) {
                        // Drops entries that are the same user as this profile, so nobody is
                        // listed as having driven for themselves. If nothing remains after
                        // filtering, the section stays hidden.
                        List<ParseObject> drivenFor = Utils.filter((List)map.get("givenRidesTo"), new Predicate<ParseObject>() {
                            @Override
                            public boolean apply(ParseObject parseObject) {
                                return !Utils.areSameUser(parseObject, userData);
                            }
                        });

                        if (!drivenFor.isEmpty()) {
                            drivenView.setVisibility(View.VISIBLE);
                            drivenLayout.removeAllViews();
                            addConnectionViews(drivenFor, drivenLayout);
                        }
                    }

                    // Invited by
                    invitedByView.setVisibility(View.GONE);
                    if (map.containsKey("invitedBy") && !((List)map.get("invitedBy")).isEmpty()) {
                        invitedByView.setVisibility(View.VISIBLE);
                        invitedByLayout.removeAllViews();
                        addConnectionViews((List)map.get("invitedBy"), invitedByLayout);
                    }

                    // Badges
                    if (map.containsKey("rideCount") && ((Integer)map.get("rideCount")) != 0) {
                        // Zero is skipped by the check above. A count of 1 gives "1 Ride
                        // completed" and a count of 3 gives "3 Rides completed".
                        int rideCount = ((Integer)map.get("rideCount"));
                        addBadge(R.drawable.car, "" + rideCount + " Ride" + (rideCount > 1 ? "s" : "") + " completed");
                    }
                    // For these three badges only the presence of the key matters; the value is
                    // never read.
                    if (map.containsKey("dmv")) {
                        addBadge(R.drawable.dmg_badge, "Driver License Verified");
                    }
                    if (map.containsKey("background")) {
                        addBadge(R.drawable.verified_badge, "Background Check");
                    }
                    if (map.containsKey("childCare")) {
                        addBadge(R.drawable.childcare_badge, "Child Care");
                    }
                }
                hideProgressDialog();
            }
        });

    }

    void loadChildren() {
        showProgressDialog();
        // Finds Child records whose "parents" field holds this record, oldest first, so the family
        // row keeps a stable order across reloads.
        ParseQuery.getQuery("Child").whereEqualTo("parents", userData).orderByAscending("createdAt")
        .findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> children, ParseException e) {
                if (e == null && children != null) {
                    // On your own profile the family section shows even with no children, so the
                    // add button can be reached. On anyone else's it hides when the list is empty,
                    // and the disclaimer appears only to the owner.
                    familyView.setVisibility(!isMe && children.isEmpty() ? View.GONE : View.VISIBLE);
                    familyView.findViewById(R.id.lblFamilyDisclaimer).setVisibility(isMe ? View.VISIBLE : View.GONE);
                    familyLayout.removeAllViews();
                    // Child rows are added first, and the add button after them, so it always sits
                    // at the end.
                    addConnectionViews(children, familyLayout);
                    if (isMe) {
                        // Button for adding a child at the end of the list
                        View addButton = getLayoutInflater().inflate(R.layout.view_add_button, familyLayout, false);
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addChild();
                            }
                        });
                        // Placing the add button last keeps it after every child row; addChild
                        // opens the add-child screen, and the next resume reloads this list.
                        familyLayout.addView(addButton);
                    }
                }
                hideProgressDialog();
            }
        });
    }

    void loadContacts() {
        // Your own profile lists everyone in your friends role relation, read from userData's
        // "friendsRole," which here is the current user. Anyone else's profile shows only mutual
        // contacts, from the "GetMutualContacts" cloud function.
        if (isMe) {
            showProgressDialog();
            userData.getParseObject("friendsRole")
            .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject friendsRole, ParseException e) {
                    // If the role fetch fails, the inner query never starts. The outer hide below
                    // still runs, so the show and hide calls stay balanced.
                    if (!Utils.handleParseError(UserProfileActivity.this, e)) {
                        showProgressDialog();
                        friendsRole.getRelation("users").getQuery().findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (!Utils.handleParseError(UserProfileActivity.this, e)) {
                                    contactsView.setVisibility(objects.isEmpty() ? View.GONE : View.VISIBLE);
                                    contactsLayout.removeAllViews();
                                    addConnectionViews(objects, contactsLayout);
                                }
                                hideProgressDialog();
                            }
                        });
                    }
                    hideProgressDialog();
                }
            });
        }
        else {
            showProgressDialog();
            Map<String, String> params = new HashMap<>();
            // Uses the same user id rule as loadProfileData: the record itself for a ParseUser,
            // otherwise its "user" pointer.
            params.put("objectId", (userData instanceof ParseUser ? userData : userData.getParseObject("user")).getObjectId());
            ParseCloud.callFunctionInBackground("GetMutualContacts", params, new FunctionCallback<List<ParseObject>>() {
                @Override
                public void done(List<ParseObject> mutualContacts, ParseException e) {
                    if (!Utils.handleParseError(UserProfileActivity.this, e)) {
                        // A null or empty result hides the section. The layout is cleared in both
                        // cases, so stale rows from an earlier resume never remain.
                        mutualContactsView.setVisibility(mutualContacts == null || mutualContacts.isEmpty() ? View.GONE : View.VISIBLE);
                        mutualContactsLayout.removeAllViews();
                        if (mutualContacts != null) {
                            addConnectionViews(mutualContacts, mutualContactsLayout);
                        }
                    }
                    hideProgressDialog();
                }
            });
        }
    }

    void loadGroups() {

    }

    void showOptionsMenu() {
        // The menu only opens for your own profile. The item indexes are fixed: 0 opens the
        // editor, 1 logs out, and "Cancel" (2) just closes the dialog because no branch handles
        // it.
        if (isMe) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setItems(new String[] {"Edit", "Logout", "Cancel"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        Intent intent = new Intent(UserProfileActivity.this, EditProfileActivity.class);
                        startActivity(intent);
                    }
                    else if (i == 1) {
                        Utils.doLogout(UserProfileActivity.this);
                    }
                }
            });
            dlg.show();
        }
    }

    void addChild() {
        Intent i = new Intent(this, AddEditChildActivity.class);
        startActivity(i);
    }

    /**
     * Appends one first-name circle per object. The same view is used for children, contacts and
     * groups. It does not clear the layout, so every caller clears it first.
     */
    void addConnectionViews(List<ParseObject> parseObjects, LinearLayout layout) {
        for (ParseObject obj : parseObjects) {
            ConnectionView cv = (ConnectionView)getLayoutInflater().inflate(R.layout.view_connection_circle_name, layout, false);
            cv.setData(new ConnectionView.DataBuilder().setConnection(obj).setFirstNameOnly(true));
            layout.addView(cv);
        }
    }

    /**
     * Appends one badge row and makes the badges section visible, so any single badge is enough to
     * show it. Duplicates are not checked; doSetup clearing the layout is what keeps a reload from
     * repeating badges.
     */
    void addBadge(int icon, String title) {
        badgesView.setVisibility(View.VISIBLE);
        View view = getLayoutInflater().inflate(R.layout.view_badge_cell, badgesLayout, false);
        ImageView imgBadge = (ImageView)view.findViewById(R.id.imgBadge);
        imgBadge.setImageResource(icon);
        TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        badgesLayout.addView(view);
    }

    void setupMap() {
        // Without a "location" geo point, the map container is hidden and no map work starts.
        if (userData.getParseGeoPoint("location") == null) {
            mapContainer.setVisibility(View.GONE);
            return;
        }

        mapContainer.setVisibility(View.VISIBLE);
        // The map comes back asynchronously. The camera is centered on the record's coordinates at
        // zoom level 12.2 with all map controls turned off.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.getLatLng(userData), 12.2f));
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                // Point of interest circle, replacing any drawn on an earlier resume
                map.clear();
                // Draws a circle with a radius of 402 metres around the same point the camera
                // centers on. Clearing the map just before this keeps resumes from stacking
                // circles.
                map.addCircle(new CircleOptions().center(Utils.getLatLng(userData)).fillColor(0x6625A6EB).radius(402).strokeWidth(2).strokeColor(0xFF25A6EB));
            }
        });
    }
}
