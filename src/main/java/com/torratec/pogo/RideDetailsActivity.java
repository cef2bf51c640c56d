/*
 * Shows one ride and lets the current user act on it. The ride arrives through the application's
 * object cache. Each refresh then calls the GetRideData cloud function, loads the invite objects
 * it returns, refetches the current user, and finally runs doSetup, which rebuilds every section
 * from the updated ride. Shared fields carry state between these steps: ride is replaced after
 * each fetch, gotData marks when setup data is complete, and expandedSegments keeps which rider
 * segments were open so a rebuild can reopen them. Actions such as offering to drive, cancelling,
 * inviting, posting a message or marking the ride full each call a cloud function or save, then
 * refresh or reload the affected section.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.MessageView;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.JourneyView;
import com.torratec.pogo.Controls.Rides.RideDetailsSegmentView;
import com.torratec.pogo.Utils.MapUtils;
import com.torratec.pogo.Utils.RideUtils;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.ActionPromptAddKids;
import com.torratec.pogo.views.ActionPromptDrive;
import com.torratec.pogo.views.Dialogs.CreateMessageDialog;
import com.torratec.pogo.views.Dialogs.OfferRideDialog;
import com.torratec.pogo.views.Dialogs.RideMapDialog;
import com.torratec.pogo.views.Dialogs.SelectContactsDialog;
import com.torratec.pogo.views.UserView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Utils.Refresher through refresh(), which every action here calls after the server
 * accepts a change so the page is rebuilt from fresh data.
 */
public class RideDetailsActivity extends BaseActivity implements Utils.Refresher {

    View btnAddMessage;
    NavigationBar navBar;
    ViewPager actionPager;
    /**
     * Replaced by the server copy on each GetRideData result; listeners read this field when they
     * run, not when they were created, so they always act on the latest copy.
     */
    ParseObject ride;
    TextView lblTitle, lblDate, lblTime;
    GoogleMap map;
    SupportMapFragment mapFragment;
    JourneyView journeyView;
    Button btnStartRide;
    Button btnManageRiders;
    Button btnMarkRideFull;
    UserView driverUserView;
    View separator;
    LinearLayout ridersLayout;
    /**
     * These two flags are set once the user taps through the matching action prompt, and doSetup
     * skips that prompt afterward; neither flag is written in onSaveInstanceState, so a recreated
     * activity shows both prompts again.
     */
    boolean seenDriveAction;
    boolean seenAddKidsAction;
    SwipeRefreshLayout swipeRefreshLayout;
    ViewGroup inviteList;
    View btnRemoveDriver;
    View btnOfferDrive;
    View invitesContainer;
    Button btnInvite;
    /**
     * Backing list for the action pager adapter; doSetup clears and refills it, and the adapter
     * reads it directly for counts, positions and views.
     */
    List<View> pages = new ArrayList<>();
    /**
     * Markers placed by setupMap; each setupMap call removes every marker held here before adding
     * the new ones.
     */
    List<MapUtils.MarkerRef> mapMarkers = new ArrayList<>();
    /**
     * Invite objects from GetRideData, fully fetched; used to list invitees and to remove already
     * invited entries from a new contact selection.
     */
    List<ParseObject> invites = new ArrayList<>();
    String notificationId;
    /**
     * Object ids of the segment views that were expanded, captured by commitExpandedSegments and
     * read by doSetup after it recreates the views.
     */
    ArrayList<String> expandedSegments = new ArrayList<>();
    LinearLayout messagesLayout;
    /**
     * False while a fetch is in progress and true once the whole fetch chain has finished;
     * setupMap draws nothing while it is false.
     */
    boolean gotData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ride_details);

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();

        // A saved state replaces the launching extras entirely, so cacheId then refers to the ride
        // copy cached by onSaveInstanceState rather than the one passed at launch.
        if(savedInstanceState != null) {
            bundle = savedInstanceState;
        }

        if(bundle != null && bundle.containsKey("expandedSegments")) {
            expandedSegments = bundle.getStringArrayList("expandedSegments");
        }

        // The ride is passed as a cache key into MyApplication, not as a parcel, and the object is
        // looked up from that cache.
        ride = MyApplication.getCachedParseObject(bundle.getString("cacheId"));

        // If the cached object holds a nested "ride" pointer, that nested object is shown instead,
        // so the screen opens from either a ride or an object pointing at one.
        if(ride != null && ride.getParseObject("ride") != null) {
            ride = ride.getParseObject("ride");
        }

        notificationId = bundle.getString("notificationId");

        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.lblTitle.setText("Ride Details");
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The option index follows the array: 0 opens EditRideActivity with the ride cached again,
        // 1 calls CancelRide and closes this screen on success, and 2 matches neither branch, so
        // choosing it only dismisses the list.
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RideDetailsActivity.this);

                String [] options = {"Edit", "Cancel Ride", "Cancel"};
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            Intent intent = new Intent(RideDetailsActivity.this, EditRideActivity.class);
                            intent.putExtra("cacheId", MyApplication.cacheParseObject(ride));
                            startActivity(intent);
                        } else if(which == 1) {
                            showProgressDialog();
                            ParseCloud.callFunctionInBackground("CancelRide", new HashMap<String, Object>() {{
                                put("objectId", ride.getObjectId());
                            }}, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e) {
                                    // The activity closes only when handleParseError reports no
                                    // error; the progress dialog is hidden on both paths.
                                    if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                                        finish();
                                    }
                                    hideProgressDialog();
                                }
                            });
                        }
                    }
                });
                builder.show();
            }
        });

        // Kept hidden until doSetup knows whether the user is the driver or the ride's parent.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnRight.setIcon(R.drawable.edit);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // The pull spinner is stopped right away because fetchDataAndState shows its own progress
        // dialog; the gesture only starts the fetch.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Content stays invisible until doSetup has fetched data to fill it, and showCanceled
        // hides it for good.
        findViewById(R.id.contentView).setVisibility(View.INVISIBLE);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblDate = (TextView) findViewById(R.id.lblDate);
        lblTime = (TextView) findViewById(R.id.lblTime);

        mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.liteMap);
        // The lite map does not take clicks itself, so taps can reach the map container whose
        // listener doSetup sets to open the route dialog.
        mapFragment.getView().setClickable(false);
        // The map may become ready before or after the data fetch ends; setupMap is called here
        // and from doSetup, and it draws only once the map, the ride and gotData are all present.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                setupMap();
            }
        });

        journeyView = (JourneyView) findViewById(R.id.journeyView);

        btnStartRide = (Button) findViewById(R.id.btnStartRide);

        actionPager = (ViewPager) findViewById(R.id.actionsPager);
        // A view-based adapter over the pages list; each page is a plain View, so isViewFromObject
        // compares identity.
        actionPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            // Views still in pages keep their index, and any other view returns POSITION_NONE,
            // which makes notifyDataSetChanged drop stale prompt views after doSetup rebuilds the
            // list.
            @Override
            public int getItemPosition(Object object) {
                for(int i = 0; i < pages.size(); i++) {
                    if (pages.get(i) == object) {
                        return i;
                    }
                }

                return POSITION_NONE;
            }

            // Destroying an item also removes that view from pages, so a page the pager discards
            // is not offered again until doSetup rebuilds the list.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                if(pages.contains(object)) {
                    pages.remove(object);
                }
            }

            // A page can still be attached to an earlier container after a rebuild, and a view may
            // have only one parent, so it is detached before being added here.
            public Object instantiateItem(ViewGroup container, int position) {

                if(pages.get(position).getParent() != null) {
                    ((ViewGroup)pages.get(position).getParent()).removeView(pages.get(position));
                }
                container.addView(pages.get(position));

                return pages.get(position);
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {

            }
        });

        driverUserView = (UserView) findViewById(R.id.driverView);

        // The remove-driver button is built in code and appended inside the driver UserView's
        // content row. It is 30 dp square with a 20 dp right margin, converted to pixels for the
        // current screen.
        btnRemoveDriver = new View(this);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(Utils.dpToPix(this, 30), Utils.dpToPix(this, 30));
        layoutParams.setMargins(0, 0, Utils.dpToPix(this, 20), 0);
        btnRemoveDriver.setLayoutParams(layoutParams);
        LinearLayout userInnerContainer = (LinearLayout) driverUserView.findViewById(R.id.contentView);
        userInnerContainer.addView(btnRemoveDriver);
        btnRemoveDriver.setBackgroundResource(R.drawable.ic_remove);
        btnRemoveDriver.setVisibility(View.GONE);
        btnRemoveDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs again at click time, so the confirmation only appears if the
                // current user is still the ride's driver.
                if (Utils.isMe(ride.getParseObject("driver"))) {
                    new AlertDialog.Builder(RideDetailsActivity.this)
                            .setTitle("Are you sure?")
                            .setMessage("Are you sure you want to remove yourself as the driver? This will prompt a notification to all parties.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialog();
                                    // With cancelDrive set, CancelRide is called for the driver
                                    // role only. On success the page refreshes instead of closing,
                                    // as the full cancel does.
                                    ParseCloud.callFunctionInBackground("CancelRide", new HashMap<String, Object>() {{
                                        put("objectId", ride.getObjectId());
                                        put("cancelDrive", true);
                                    }}, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, ParseException e) {
                                            if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                                                refresh();
                                            }
                                            hideProgressDialog();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });

        btnOfferDrive = findViewById(R.id.btnOfferDrive);
        btnOfferDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offerToDrive();
            }
        });

        ridersLayout = (LinearLayout) findViewById(R.id.riders);

        // The driver management row reuses a shared layout: btn1 becomes Mark Ride Full, btn2 the
        // rider management button, and both start hidden until doSetup decides.
        View view = findViewById(R.id.riderManagementDriver);
        btnMarkRideFull = (Button) view.findViewById(R.id.btn1);
        btnManageRiders = (Button)view.findViewById(R.id.btn2);
        separator = view.findViewById(R.id.vert_separator);

        btnMarkRideFull.setText("Mark ride Full");
        btnMarkRideFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRideFull();
            }
        });
        btnMarkRideFull.setVisibility(View.GONE);

        separator.setVisibility(View.GONE);

        btnManageRiders.setText("Add your riders");
        btnManageRiders.setVisibility(View.GONE);

        btnManageRiders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddYourRiders();
            }
        });

        inviteList = (ViewGroup) findViewById(R.id.inviteList);
        invitesContainer = findViewById(R.id.invitesContainer);
        invitesContainer.setVisibility(View.GONE);

        btnInvite = (Button) findViewById(R.id.btnInvite);
        btnInvite.setVisibility(View.GONE);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectContactsDialog dialog = new SelectContactsDialog();
                dialog.setPageTracking("Invite To Ride");
                dialog.setTitle("Invite To Ride");
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        Utils.LocalAndPogoContacts contacts = ((SelectContactsDialog) dialog).getSelectedContacts();
                        // Existing invite objects are removed from the selected contacts before
                        // sending; invites stays empty rather than null until a fetch sets it.
                        if (invites != null) {
                            for (Object invite : invites) {
                                contacts.remove(invite);
                            }
                        }

                        showProgressDialog();
                        // When sendRideInvites returns false the callback is not waited on and the
                        // dialog is hidden here; otherwise the callback reports any error,
                        // refreshes and hides it.
                        if(!RideUtils.sendRideInvites(contacts, ride, false, false, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                Utils.handleParseError(RideDetailsActivity.this, e);
                                refresh();
                                hideProgressDialog();
                            }
                        })) {
                            hideProgressDialog();
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "");
            }
        });

        btnAddMessage = findViewById(R.id.btnAddMessage);
        btnAddMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateMessageDialog dialog = new CreateMessageDialog();
                dialog.setPageTracking("Ride Message");
                dialog.setTitle("Message");
                dialog.setHint("Post a message that will go to all the families invited to this ride.");
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        CreateMessageDialog createMessageDialog = (CreateMessageDialog)dialog;
                        // An empty message, including one from a dialog closed without typing,
                        // creates nothing.
                        if(!TextUtils.isEmpty(createMessageDialog.getMessage())) {
                            ParseObject messageObject = new ParseObject("Message");
                            messageObject.put("message", createMessageDialog.getMessage());
                            // The message is addressed by putting this ride in its "to" list,
                            // which is the field loadComments queries on; type is stored as 0.
                            messageObject.put("to", new ArrayList<ParseObject>() {{
                                add(ride);
                            }});
                            messageObject.put("type", 0);
                            showProgressDialog();
                            messageObject.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    Utils.handleParseError(RideDetailsActivity.this, e);
                                    // Comments are reloaded even after a failed save, so the list
                                    // shows what the server actually holds.
                                    loadComments();
                                    hideProgressDialog();
                                }
                            });
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "");
            }
        });

        messagesLayout = (LinearLayout) findViewById(R.id.messagesContainer);
    }

    /**
     * Calls OfferRide for the whole ride, then fetches fresh ride data. If any segment still has
     * status 0, OfferRideDialog opens with the updated ride and refreshes on dismiss; otherwise
     * the page just refreshes. On every path, each progress dialog shown here is matched by one
     * hide.
     */
    void offerToDrive() {
        showProgressDialog();
        ParseCloud.callFunctionInBackground("OfferRide", new HashMap<String, Object>() {{
            put("objectId", ride.getObjectId());
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                    showProgressDialog();
                    ParseCloud.callFunctionInBackground("GetRideData", new HashMap<String, Object>() {{
                        put("objectId", ride.getObjectId());
                    }}, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                                // The "ride" entry of the returned map replaces the field, so the
                                // dialog and later listeners use the updated copy.
                                ride = (ParseObject)((HashMap)object).get("ride");
                                boolean hasPendingRides = false;
                                List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
                                for(ParseObject segment : segments) {
                                    // One status 0 segment is enough to open the dialog. For
                                    // example, statuses [1, 0, 2] stop at the second segment.
                                    if(segment.getInt("status") == 0) {
                                        hasPendingRides = true;
                                        break;
                                    }
                                }
                                if(hasPendingRides) {
                                    OfferRideDialog dialog = new OfferRideDialog();
                                    dialog.setRide(ride);
                                    dialog.setListener(new FullscreenDialog.DialogListener() {
                                        @Override
                                        public void onDismiss(DialogFragment dialog) {
                                            refresh();
                                        }
                                    });
                                    dialog.show(getSupportFragmentManager(), "");
                                } else {
                                    refresh();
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

    @Override
    public void refresh() {
        fetchDataAndState();
    }

    @Override
    public void onResume() {
        Utils.trackPageView(this, "Ride Details");
        super.onResume();
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a cache key is saved; when no ride was found, no key is written.
        if(ride != null) {
            outState.putString("cacheId", MyApplication.cacheParseObject(ride));
        }

        // Expansion is captured from the live views before the list is saved, because the field
        // only changes when commitExpandedSegments runs.
        commitExpandedSegments();

        outState.putStringArrayList("expandedSegments", expandedSegments);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        commitExpandedSegments();
    }

    /**
     * Rebuilds the list from scratch out of the RideDetailsSegmentView children now in
     * ridersLayout, recording the object id of each expanded one; other children are skipped. If
     * no layout is bound the list is left empty. doSetup reads the result after removing the old
     * views, so the open segments reopen after a refresh.
     */
    void commitExpandedSegments() {
        expandedSegments = new ArrayList<>();

        if(ridersLayout == null) {
            return;
        }

        for(int i = 0; i < ridersLayout.getChildCount(); i++) {
            if(ridersLayout.getChildAt(i) instanceof RideDetailsSegmentView) {
                RideDetailsSegmentView segmentView = (RideDetailsSegmentView)ridersLayout.getChildAt(i);
                if(segmentView.isExpanded()) {
                    expandedSegments.add(segmentView.getRide().getObjectId());
                }
            }
        }
    }

    /**
     * Runs the fetch chain in order: GetRideData, then the invite objects, then the current user,
     * and only then doSetup. Expansion is committed first so the rebuild can restore it. With no
     * ride this returns at once.
     */
    public void fetchDataAndState() {
        commitExpandedSegments();

        if (ride == null) {
            return;
        }

        // Cleared so that a map becoming ready during the fetch does not draw until the whole
        // chain has finished.
        gotData = false;

        showProgressDialog();
        ParseCloud.callFunctionInBackground("GetRideData", new HashMap<String, Object>() {{
            put("objectId", ride.getObjectId());
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                    HashMap<String, Object> data = (HashMap<String, Object>)object;
                    ride = (ParseObject)data.get("ride");
                    // A status of 4 switches to the empty state and stops here; invites and
                    // doSetup are skipped, and the start progress dialog is hidden.
                    if(ride.getInt("status") == 4) {
                        showCanceled();
                        hideProgressDialog();
                        return;
                    }

                    invites = (List<ParseObject>)data.get("invites");

                    showProgressDialog();

                    // Only invites whose data is not yet loaded are fetched; on error the list
                    // from the GetRideData result is kept as it was.
                    ParseObject.fetchAllIfNeededInBackground(invites, new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                                invites = objects;
                            }
                            // doSetup runs after this user fetch whether or not it fails; its
                            // error is not checked.
                            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    gotData = true;
                                    doSetup();

                                    hideProgressDialog();
                                }
                            });
                        }
                    });
                }
                // This hide pairs with the show at the start of the fetch. The second show inside
                // the success path is matched by the hide that follows doSetup.
                hideProgressDialog();
            }
        });
    }

    /**
     * Rebuilds every section from ride, invites, the seen flags and expandedSegments. Each section
     * is cleared before it is filled, so repeated calls do not stack views.
     */
    void doSetup() {
        loadComments();

        findViewById(R.id.contentView).setVisibility(View.VISIBLE);

        lblTitle.setText(ride.getString("title"));
        lblDate.setText(Utils.abbrevFriendlyDate(ride.getDate("date")));
        // The time line appears only when a time is set; isPickup picks the "Pickup" or "Drop off"
        // prefix.
        if(ride.containsKey("time") && ride.getDate("time") != null) {
            lblTime.setText((ride.getBoolean("isPickup") ? "Pickup " : "Drop off ") + Utils.friendlyTime(ride.getDate("time")));
        }

        journeyView.populateWithData(ride);

        ParseObject driver = ride.getParseObject("driver");
        boolean amDriver = Utils.isMe(driver);

        int status = ride.getInt("status");

        findViewById(R.id.mapContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoute(v);
            }
        });

        // The edit/cancel menu is offered only to the driver or the ride's parent, and never while
        // status is 2 or 3.
        navBar.btnRight.setVisibility((amDriver || Utils.isMe(ride.getParseObject("parent"))) && status != 2 && status != 3 ? View.VISIBLE : View.INVISIBLE);

        // Exactly one of the offer button and the driver view is shown, depending on whether the
        // ride has a driver.
        btnOfferDrive.setVisibility(driver == null ? View.VISIBLE : View.GONE);
        driverUserView.setVisibility(driver != null ? View.VISIBLE : View.GONE);
        driverUserView.setParseObject(driver);

        // Removing oneself as driver and marking the ride full are offered only to the driver
        // while status is 1.
        btnRemoveDriver.setVisibility(amDriver && ride.getInt("status") == 1 ? View.VISIBLE : View.GONE);

        btnMarkRideFull.setVisibility(amDriver && ride.getInt("status") == 1 ? View.VISIBLE : View.GONE);
        btnMarkRideFull.setText(ride.getBoolean("full") ? "Reopen Ride" : "Mark Ride Full");

        // The separator follows amDriver alone, so it shows for the driver even in statuses where
        // Mark Ride Full is hidden.
        separator.setVisibility(amDriver ? View.VISIBLE : View.GONE);

        List<ParseObject> allSegments =  Utils.getSegmentsFromRide(ride);
        // A segment counts as mine when its first child passes Utils.isChildMine; segments with no
        // children never count, and later children are not checked.
        List<ParseObject> mySegments = Utils.filter(allSegments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject child) {
                List<ParseObject> children = child.getList("children");
                if(children == null || children.isEmpty()) {
                    return false;
                }

                ParseObject c = children.get(0);

                return Utils.isChildMine(c);
            }
        });

        // Rider management is hidden while status is 2 or 3; the label switches to "Manage Your
        // Riders" once the user has any segment.
        btnManageRiders.setVisibility(status == 2 || status == 3 ? View.GONE : View.VISIBLE);
        btnManageRiders.setText(mySegments.isEmpty() ? "Add Your Riders" : "Manage Your Riders");

        // Segments are added in two passes: first those with a status other than 0, in ride order,
        // then the status 0 ones. For example, statuses [0, 1, 0, 2] are shown in the order 1, 2,
        // 0, 0.
        ridersLayout.removeAllViews();

        for (ParseObject segment : allSegments) {
            if(segment.getInt("status") != 0) {
                RideDetailsSegmentView segmentView = new RideDetailsSegmentView(this);
                segmentView.populateWithData(segment);
                ridersLayout.addView(segmentView);
                if(expandedSegments.contains(segment.getObjectId())) {
                    segmentView.expand();
                }
            }
        }

        for (final ParseObject segment : allSegments) {
            if(segment.getInt("status") != 0) {
                continue;
            }
            RideDetailsSegmentView segmentView = new RideDetailsSegmentView(this);
            segmentView.populateWithData(segment);
            ridersLayout.addView(segmentView);

            if(expandedSegments.contains(segment.getObjectId())) {
                segmentView.expand();
            }

            // Status 0 segments are shown faded at 0.7 alpha, and only the driver gets their
            // action button.
            segmentView.setAlpha(0.7f);

            segmentView.btnAction.setVisibility(amDriver ? View.VISIBLE : View.GONE);
            if(amDriver) {
                segmentView.btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The button is disabled while OfferRide runs for this one segment, to
                        // block repeat taps. It is re-enabled only on failure, since success
                        // refreshes and replaces the view.
                        view.setEnabled(false);
                        showProgressDialog();
                        ParseCloud.callFunctionInBackground("OfferRide", new HashMap<String, Object>() {{
                            put("objectId", segment.getObjectId());
                        }}, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if(!Utils.handleParseError(RideDetailsActivity.this, e)) {
                                    refresh();
                                } else {
                                    view.setEnabled(true);
                                }
                                hideProgressDialog();
                            }
                        });
                    }
                });
            }
        }

        // Both the invite list and the invite button are shown only while status is 0 or 1.
        invitesContainer.setVisibility(status == 1 || status == 0 ? View.VISIBLE : View.GONE);
        btnInvite.setVisibility(status == 1 || status == 0 ? View.VISIBLE : View.GONE);

        inviteList.removeAllViews();
        if(invites != null) {
            for (ParseObject invite : invites) {
                UserView userView = new UserView(this);
                userView.setParseObject(invite);
                inviteList.addView(userView);
            }
        }

        // Prompts are rebuilt on every setup. The drive prompt appears while the ride has no
        // driver and the user has not passed it; the add-kids prompt appears while the user has no
        // segment and has not passed it.
        pages.clear();

        if (driver == null && !seenDriveAction) {
            ActionPromptDrive actionView = new ActionPromptDrive(this, ride, new Utils.ActionPromptListener() {
                @Override
                public void next() {
                    // Setting the flag before refreshing keeps this prompt out of the rebuilt
                    // pages.
                    seenDriveAction = true;
                    refresh();
                }

                @Override
                public void yes() {
                    seenDriveAction = true;
                    offerToDrive();
                }
            });

            pages.add(actionView);
        }

        if (mySegments.isEmpty() && !seenAddKidsAction) {
            final ActionPromptAddKids v = new ActionPromptAddKids(RideDetailsActivity.this, ride, new Utils.ActionPromptListener() {
                @Override
                public void next() {
                    seenAddKidsAction = true;
                    refresh();
                }
            });
            // Adding a child opens AddEditChildActivity; the refresh in onResume picks up the new
            // child on return.
            v.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RideDetailsActivity.this, AddEditChildActivity.class);
                    startActivity(intent);
                }
            });
            pages.add(v);
        }

        // Together with getItemPosition, this lets the pager drop removed prompt views and show
        // the new ones.
        actionPager.getAdapter().notifyDataSetChanged();

        // Exactly one of the action pager and the plain separator is visible.
        actionPager.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.actionsSeparator).setVisibility(pages.isEmpty() ? View.VISIBLE : View.GONE);

        setupStartRideButton();

        setupMap();
    }

    /**
     * The button is reset to hidden with "Start Ride" on each call. Only the driver sees it: as
     * Start Ride at status 1 or End Ride at status 2, and for other users and statuses it stays
     * hidden.
     */
    void setupStartRideButton() {
        //setup start ride button
        btnStartRide.setVisibility(View.GONE);
        btnStartRide.setText("Start Ride");
        ParseObject driverObj = ride.getParseObject("driver");
        boolean amDriver = Utils.isMe(driverObj);

        if (amDriver && ride.getInt("status") == 1) {
            btnStartRide.setVisibility(View.VISIBLE);
            btnStartRide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showProgressDialog();
                    // When the start succeeds, location updates begin for this ride. The route
                    // dialog then opens if the ride has segments, and that dialog refreshes the
                    // page on dismiss; without segments the page refreshes directly.
                    Utils.startRide(btnStartRide.getContext(), ride, new Utils.Completion() {
                        @Override
                        public void onSuccess() {
                            Utils.startLocationUpdates(RideDetailsActivity.this, ride);
                            if (!Utils.getSegmentsFromRide(ride).isEmpty()) {
                                showRoute(v);
                            } else {
                                refresh();
                            }
                            hideProgressDialog();
                        }

                        @Override
                        public void onFailure() {
                            hideProgressDialog();
                            // The progress dialog is hidden first, then the default failure
                            // handling of Utils.Completion runs.
                            super.onFailure();
                        }
                    });
                }
            });
        } else if (amDriver && ride.getInt("status") == 2) {
            btnStartRide.setVisibility(View.VISIBLE);
            btnStartRide.setText("End Ride");
            btnStartRide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog();
                    Utils.endRide(RideDetailsActivity.this, ride, new Utils.CompletionHandler() {
                        @Override
                        public void onComplete(Object result, Object error) {
                            // The error arrives as a plain Object and is cast for
                            // handleParseError; the page refreshes only on success.
                            if (!Utils.handleParseError(RideDetailsActivity.this, (ParseException) error)) {
                                refresh();
                            }
                            hideProgressDialog();
                        }
                    });
                }
            });
        }
    }

    /**
     * Queries Messages whose "to" field matches this ride, oldest first. The sender in "from" is
     * included so each MessageView can show it. The layout is cleared before the result is used,
     * so even a failed query empties the list.
     */
    void loadComments() {
        showProgressDialog();
        ParseQuery.getQuery("Message").whereEqualTo("to", ride).orderByAscending("createdAt").include("from").findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                messagesLayout.removeAllViews();
                // list is null when the query failed
                if (list != null) {
                    for (ParseObject message : list) {
                        MessageView messageView = new MessageView(RideDetailsActivity.this);
                        messageView.setMessageData(message);
                        messagesLayout.addView(messageView);
                    }
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Does nothing unless the current user is the ride's driver. The dialog text depends on
     * whether the ride is already full, and a missing "full" key counts as not full.
     */
    void toggleRideFull() {
        if(ride == null || !Utils.isMe(ride.getParseObject("driver"))) {
            return;
        }

        String title = "Mark as full?";
        String message = "By marking this ride as full, all pending riders will get a notification that the ride is full and they do not have a seat in the ride. No other invites will be allowed.";

        boolean alreadyFull = ride.containsKey("full") && ride.getBoolean("full");

        if(alreadyFull) {
            title = "Re-open Ride?";
            message = "By re-opening this ride invited parents will be able to request rides for their kids.";
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showProgressDialog();
                        ParseCloud.callFunctionInBackground("RideSetFull", new HashMap<String, Object>() {{
                            put("objectId", ride.getObjectId());
                            // The flag sent is the inverse of the current state: a missing or
                            // false "full" sends true, and true sends false.
                            put("full", !ride.containsKey("full") || !ride.getBoolean("full"));
                        }}, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                // The page refreshes even after an error, so the button label
                                // matches the server's state.
                                Utils.handleParseError(RideDetailsActivity.this, e);
                                refresh();
                                hideProgressDialog();
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The sender stops taking clicks until the route dialog is dismissed, so a second tap cannot
     * open another dialog; dismissal also refreshes the page.
     */
    public void showRoute(final View sender) {
        sender.setClickable(false);
        final RideMapDialog dialog = new RideMapDialog();
        dialog.setRide(ride);
        dialog.setListener(new FullscreenDialog.DialogListener() {
            @Override
            public void onDismiss(DialogFragment dialogs) {
                sender.setClickable(true);
                refresh();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    void doAddYourRiders() {
        Intent intent = new Intent(RideDetailsActivity.this, ManageRidersActivity.class);
        // Only the object id is passed here, unlike EditRideActivity, which receives the ride
        // through the cache.
        intent.putExtra("rideId", ride.getObjectId());
        startActivity(intent);
    }

    /**
     * Returns until the map, the ride and gotData are all ready. Old markers are removed first,
     * and the fragment is hidden when the ride has no locations. Otherwise it shows shared pickup
     * and dropoff markers, one marker per segment, the driver's current location, and fits the
     * bounds with 10 dp padding.
     */
    void setupMap() {
        if(map == null || ride == null || !gotData) return;

        for(MapUtils.MarkerRef markerRef : mapMarkers) {
            markerRef.remove();
        }

        if (!Utils.hasLocations(ride)) {
            if (!mapFragment.isHidden()) {
                getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
            }
            return;
        }

        if (mapFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
        }

        if (MapUtils.getFrom(ride) != null) {
            mapMarkers.add(MapUtils.sharedPickupMarker(this, map, ride, false));
        }

        if (MapUtils.getTo(ride) != null) {
            mapMarkers.add(MapUtils.sharedDropoffMarker(this, map, ride, false));
        }

        for (ParseObject segment : Utils.getSegmentsFromRide(ride)) {
            List<ParseObject> children = segment.getList("children");
            if(children != null && !children.isEmpty()) {
                ParseObject child = children.get(0);

                int status = segment.getInt("status");
                // Segments with status 2 or 3 are marked at their dropoff point and all others at
                // their pickup point. Each marker uses the icon of the segment's first child, and
                // segments without children get none.
                if(status == 2 || status == 3) {
                    LatLng dropoff = MapUtils.getTo(segment);
                    if(dropoff != null) {
                        MapUtils.MarkerRef dropoffMarker = MapUtils.markerAt(map, dropoff);
                        MapUtils.mapIconWithParseObject(this, child, dropoffMarker);
                        mapMarkers.add(dropoffMarker);
                    }
                } else {
                    LatLng pickup = MapUtils.getFrom(segment);
                    if(pickup != null) {
                        MapUtils.MarkerRef pickupMarker = MapUtils.markerAt(map, pickup);
                        MapUtils.mapIconWithParseObject(this, child, pickupMarker);
                        mapMarkers.add(pickupMarker);
                    }
                }
            }

        }

        // The driver's live position is drawn only when the ride carries "currentLocation", using
        // the driver's icon.
        if (ride.containsKey("currentLocation")) {
            MapUtils.MarkerRef markerRef = MapUtils.markerAt(map, MapUtils.getLatLng(ride.getMap("currentLocation")));
            MapUtils.mapIconWithParseObject(this, ride.getParseObject("driver"), markerRef);
            mapMarkers.add(markerRef);
        }

        MapUtils.setDefaultBounds(map, ride, Utils.dpToPix(this, 10));
    }

    /**
     * Used when GetRideData reports status 4; the content is hidden and the empty state shown in
     * its place.
     */
    void showCanceled() {
        findViewById(R.id.contentView).setVisibility(View.GONE);
        findViewById(R.id.emptyState).setVisibility(View.VISIBLE);
    }
}
