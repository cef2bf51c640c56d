/*
 * Shows one ride on a Google Map inside a fullscreen dialog: rider markers, a route line, a
 * swipeable pager with one page per rider segment, and the driver's controls to start the ride,
 * confirm pickups and drop-offs, and complete it. Call setRide before the dialog starts. onStart
 * then does two things at once: it asks the GetRideData cloud function for fresh data and waits
 * for the map fragment. doSetup needs both the map and the fetched ride, so whichever arrives
 * second builds the screen. After that, every refetch (from polling, buttons or cloud callbacks)
 * runs doSetup again, which updates the shared markers table and passes the chosen segment to
 * setSelectedSegment. setSelectedSegment then drives the buttons, the pager page, the info window
 * and the route.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.MapUtils;
import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the map's marker-click listener, so tapping a segment marker selects that segment
 * the same way swiping the pager does.
 */
public class RideMapDialog extends FullscreenDialog implements GoogleMap.OnMarkerClickListener {

    final float green_hue = 152;
    final float orange_hue = 18;
    /**
     * The ride passed to setRide; each successful GetRideData response replaces it with the
     * server's copy, so other methods always read the latest fetched instance.
     */
    ParseObject ride;
    ParseObject driver;

    GoogleMap map;

    NavigationBar navBar;
    /**
     * True only after a GetRideData response has been applied; it is reset at the start of each
     * fetch, so doSetup skips calls made while a refetch is in flight.
     */
    boolean gotRide;
    Button btnPickup, btnDropoff, btnStartRide, btnCompleteRide;

    View btnDriverActionMessage, btnDriverActionCall, btnDriverActionDirections, driverActionsView;
    /**
     * True until the first full doSetup pass finishes; the default camera fit and the first focus
     * on the route happen only on that pass.
     */
    boolean isInitialSetup = true;

    LocationManager locationManager;

    ViewPager segmentPager;
    /**
     * The single route line on the map; drawRoute reuses it by replacing its points, and
     * clearRoute removes it.
     */
    Polyline selectedPolyLine;
    ParseObject selectedSegment;

    /**
     * Must be called before onStart; if ride is still null, fetchDataAndState returns early and
     * the map is never populated.
     */
    public void setRide(ParseObject ride) {
        this.ride = ride;

    }

    public RideMapDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with the fullscreen theme lets the theme alone control how the dialog looks.
        setStyle(0, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Started before the map is ready; doSetup waits until both the map and the ride data are
        // present, so the order in which they arrive does not matter.
        fetchDataAndState();

        showProgressDialog();
        // The map fragment is looked up in the activity's fragment manager by R.id.map, not in a
        // child manager; dismiss removes it from that same manager.
        final SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Storing the map here is what lets a later doSetup call pass its null check.
                map = googleMap;
                map.setOnMarkerClickListener(RideMapDialog.this);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                // If ride data arrived first, this call builds the screen; otherwise it returns at
                // once and the fetch callback builds it later.
                doSetup();
                hideProgressDialog();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onResume() {
        super.onResume();
        Utils.trackPageView(getContext(), "Route");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the dialog is paused; only a later startMonitorLocation call from
        // fetchDataAndState resumes it, and only while the ride status is 2.
        stopMonitorLocation();
    }

    /**
     * Asks the GetRideData cloud function for the ride by objectId and, on success, rebuilds the
     * map and turns location tracking on or off to match the ride status.
     */
    void fetchDataAndState() {
        // Cleared first so doSetup cannot run against the old ride while this request is pending.
        gotRide = false;
        if (ride == null) {
            return;
        }

        // The request carries only the ride's objectId; the response is read as a map whose "ride"
        // entry holds the refreshed ride, with its "driver" pointer.
        ParseCloud.callFunctionInBackground("GetRideData", new HashMap<String, Object>() {{
            put("objectId", ride.getObjectId());
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // A null context means the dialog is no longer attached, so the response is
                // dropped rather than touching views.
                if (getContext() == null) {
                    return;
                }
                if (!Utils.handleParseError(getContext(), e)) {
                    HashMap response = (HashMap) object;
                    // Replacing ride here is why pager pages, markers and buttons all read from
                    // the newest server state after doSetup.
                    ride = (ParseObject) response.get("ride");
                    driver = ride.getParseObject("driver");
                    gotRide = true;
                    doSetup();
                    // Location monitoring and location updates are started first and then stopped
                    // again in the same callback when the ride status is 3, so a ride that has
                    // ended leaves nothing running.
                    startMonitorLocation();
                    Utils.startLocationUpdates(getActivity(), ride);
                    if (ride != null && ride.getInt("status") == 3) {
                        stopMonitorLocation();
                        Utils.stopLocationUpdates(ride);
                    }
                }
            }
        });

    }

    Handler locationHandler;

    /**
     * Polls the ride again on a timer, but only while its status is 2; the null check on
     * locationHandler keeps repeated calls from every fetch from starting a second timer.
     */
    void startMonitorLocation() {
        if (ride != null && ride.getInt("status") == 2) {
            if (locationHandler == null) {
                Log.d("LocationMonitor: ", "Started");
                // The handler runs on the main looper, so each fetch it starts and the view
                // updates that follow happen on the UI thread.
                locationHandler = new Handler(getContext().getMainLooper());
                locationRunnable.run();
                // rideUpdateInterval is read in seconds from the Parse config and turned into
                // milliseconds; the default of 2.0 gives 2000 ms, and a setting of 5 gives 5000
                // ms.
                double refreshInterval = ParseConfig.getCurrentConfig().getDouble("rideUpdateInterval", 2.0) * 1000;
                locationHandler.postDelayed(locationRunnable, (long) refreshInterval);
            }
        }
    }

    /**
     * Safe to call when no polling is running; it removes any queued run and clears the handler.
     */
    void stopMonitorLocation() {
        Log.d("LocationMonitor: ", "Stopped");
        if (locationHandler != null) {
            locationHandler.removeCallbacks(locationRunnable);
        }
        // Clearing the handler matters because locationRunnable reposts itself only while
        // locationHandler is non-null, and startMonitorLocation creates a new timer only when it
        // is null.
        locationHandler = null;
    }


    /**
     * Builds one pager page for the segment at idx; if idx is past the end of the ride's segment
     * list, an empty inflated page is returned.
     */
    View createViewForSegment(ViewGroup container, int idx) {
        // The page is inflated with the pager as layout parent but not attached; the adapter's
        // instantiateItem adds it to the container itself.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_ride_map_segment, segmentPager, false);
        List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
        // The segment's first child is treated as its rider; the name, icon, badge and phone
        // lookup all come from that object.
        if (segments.size() > idx) {
            final ParseObject segment = segments.get(idx);
            // Assumes the segment has a non-empty children list; getList returning null or empty
            // would throw here.
            final ParseObject rider = (ParseObject) segment.getList("children").get(0);
            view.setTag(segment);
            ((TextView) view.findViewById(R.id.lblName)).setText(Utils.fullName(rider));
            String infoText = "";
            int status = segment.getInt("status");
            String pickupAddress = segment.getString("pickupAddress");
            // A segment with no address of its own falls back to the ride-level shared pickup
            // address, and the same is done for drop-off below.
            if (TextUtils.isEmpty(pickupAddress)) {
                pickupAddress = ride.getString("pickupAddress");
            }

            String dropOffAddress = segment.getString("dropOffAddress");
            if (TextUtils.isEmpty(dropOffAddress)) {
                dropOffAddress = ride.getString("dropOffAddress");
            }

            // Segment status picks the label: 1 gives "Pickup @ address", 2 gives "drop-off @
            // address", 3 gives "dropped off", and any other value leaves the label empty. For
            // example, status 2 with drop-off address "Main St" shows "drop-off @ Main St".
            if (status == 2) {
                infoText = "drop-off" + (TextUtils.isEmpty(dropOffAddress) ? "" : " @ " + dropOffAddress);
            } else if (status == 3) {
                infoText = "dropped off";
            } else if (status == 1) {
                infoText = "Pickup" + (TextUtils.isEmpty(pickupAddress) ? "" : " @ " + pickupAddress);
            }

            ((TextView) view.findViewById(R.id.lblAddress)).setText(infoText);
            ((ConnectionImageView) view.findViewById(R.id.imgConnection)).setData(rider);
            // The badge shows only when the rider has non-empty special instructions.
            if (TextUtils.isEmpty(Utils.specialInstructions(rider))) {
                view.findViewById(R.id.badge).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            }

            // The edge arrows are hidden at the ends of the list; with a single segment, idx 0 is
            // also the last index, so both arrows are hidden.
            if (idx == 0) {
                view.findViewById(R.id.navLeft).setVisibility(View.GONE);
            }
            if (idx == segments.size() - 1) {
                view.findViewById(R.id.navRight).setVisibility(View.GONE);
            }

            // Message and call start hidden with no listener and are turned on only after an
            // asynchronous phone lookup succeeds, so a page never keeps actions from an earlier
            // bind.
            view.findViewById(R.id.btnMessage).setVisibility(View.GONE);
            view.findViewById(R.id.btnMessage).setOnClickListener(null);
            view.findViewById(R.id.btnCall).setVisibility(View.GONE);
            view.findViewById(R.id.btnCall).setOnClickListener(null);

            // Contact buttons are offered only while the ride status is 2 and the rider has a
            // privateData pointer.
            if (ride.getInt("status") == 2) {
                if (rider.getParseObject("privateData") != null) {
                    rider.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject object, ParseException e) {
                            // The fetch can finish after the dialog has closed; without this check
                            // getActivity would be null inside the click handlers.
                            if (getActivity() == null) {
                                return;
                            }
                            // Both buttons appear only when the fetch succeeded and returned a
                            // non-empty phone number; otherwise they stay hidden.
                            if (e == null && !TextUtils.isEmpty(object.getString("phone"))) {
                                view.findViewById(R.id.btnMessage).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.btnMessage).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Utils.sendMessage(getActivity(), object.getString("phone"), "");
                                    }
                                });
                                view.findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Utils.callPhone(getActivity(), object.getString("phone"));
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the static layout once: nav bar, segment pager and the action buttons, all hidden
        // until setupActionButtons decides what to show.
        View view = inflater.inflate(R.layout.dialog_ride_map, container, false);

        navBar = (NavigationBar) view.findViewById(R.id.navBar);

        navBar.lblTitle.setText("Route");
        navBar.btnLeft.setIcon(R.drawable.close);

        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // INVISIBLE rather than GONE keeps the right-hand slot's space, so the title stays where
        // it is.
        navBar.btnRight.setVisibility(View.INVISIBLE);

        segmentPager = (ViewPager) view.findViewById(R.id.riderPager);
        // The adapter has no list of its own; every call reads the current ride's segments through
        // Utils, so a refetched ride shows up on the next rebuild.
        segmentPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View segmentView = createViewForSegment(container, position);
                container.addView(segmentView);
                return segmentView;
            }

            @Override
            public int getCount() {
                return Utils.getSegmentsFromRide(ride).size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead
                // of keeping stale ones.
                return POSITION_NONE;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {

            }
        });
        segmentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Swiping to a page selects its segment and moves the camera to it; when
            // setSelectedSegment changes the page, this listener fires again with the same
            // segment, and that call stops because the pager is already on the right index.
            @Override
            public void onPageSelected(int position) {
                List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
                if (segments.size() > position) {
                    ParseObject segment = segments.get(position);
                    setSelectedSegment(segment, false, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnCompleteRide = (Button) view.findViewById(R.id.btnCompleteRide);
        btnCompleteRide.setVisibility(View.GONE);
        btnCompleteRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completeRide();
            }
        });

        btnPickup = (Button) view.findViewById(R.id.btnPickup);
        btnPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null "from" on the ride means all riders share one pickup point.
                boolean hasSharedPickup = ride.get("from") != null;

                List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
                // Counts segments whose status is not 2, which includes already dropped-off ones;
                // with statuses 1, 1, 2 the count is 2, so a shared-pickup ride asks whether to
                // confirm everyone.
                int pendingCount = 0;
                for (ParseObject s : segments) {
                    if (s.getInt("status") != 2) {
                        pendingCount += 1;
                    }
                }

                // The "confirm all" prompt is shown only when there is a shared pickup and more
                // than one segment is counted; otherwise only the selected segment is confirmed.
                if (hasSharedPickup && pendingCount > 1) {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle("Confirm Pickup All?")
                            .setMessage("This ride has a shared pickup location. Would you like to confirm pickup for all riders?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The route is cleared and a refetch starts right away; the
                                    // cloud callbacks refetch again once each confirmation has
                                    // finished.
                                    confirmPickupAll();
                                    clearRoute();
                                    fetchDataAndState();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            confirmPickup(selectedSegment);
                            clearRoute();
                            fetchDataAndState();
                        }
                    }).show();
                } else {
                    confirmPickup(selectedSegment);
                    clearRoute();
                    fetchDataAndState();
                }
            }
        });

        btnStartRide = (Button) view.findViewById(R.id.btnStartRide);
        btnStartRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignored when the ride status is already 2 or 3, or when the current user is not
                // the ride's driver.
                if (ride.getInt("status") == 2 || ride.getInt("status") == 3) {
                    return;
                }
                ParseObject objDriver = ride.getParseObject("driver");
                if (!Utils.isMe(objDriver)) {
                    return;
                }

                showProgressDialog();
                // On success the start button is hidden and location updates begin; on failure it
                // stays visible and the progress indicator is closed before the default failure
                // handling runs.
                Utils.startRide(btnStartRide.getContext(), ride, new Utils.Completion() {
                    @Override
                    public void onSuccess() {
                        btnStartRide.setVisibility(View.GONE);
                        Utils.startLocationUpdates(Utils.getActivity(getContext()), ride);
                        fetchDataAndState();
                        hideProgressDialog();
                    }

                    @Override
                    public void onFailure() {
                        btnStartRide.setVisibility(View.VISIBLE);
                        hideProgressDialog();
                        super.onFailure();
                    }
                });

            }
        });


        btnDropoff = (Button) view.findViewById(R.id.btnDropoff);
        btnDropoff.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // A non-null "to" on the ride marks a shared drop-off point.
                boolean hasSharedDropOff = ride.get("to") != null;

                List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
                // Here pendingCount counts every segment, not just pending ones; isAllOnboard
                // stays true only if every segment has status 2.
                int pendingCount = 0;
                boolean isAllOnboard = true;
                for (ParseObject s : segments) {
                    pendingCount += 1;
                    if (s.getInt("status") != 2) {
                        isAllOnboard = false;
                    }
                }

                // The drop-off-all prompt needs a shared drop-off, every rider on board and at
                // least two segments; for example, statuses 2, 2 prompt, while 2, 3 go straight to
                // confirming the selected segment.
                if (hasSharedDropOff && isAllOnboard && pendingCount > 1) {

                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle("Confirm Drop-off All?")
                            .setMessage("This ride has a shared drop-off location. Would you like to confirm drop-off for all riders?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    confirmDropOffAll();
                                    clearRoute();
                                    fetchDataAndState();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            confirmDropOff(selectedSegment);
                            clearRoute();
                            fetchDataAndState();
                        }
                    }).show();
                } else {
                    confirmDropOff(selectedSegment);
                    clearRoute();
                    fetchDataAndState();
                }
            }
        });

        btnDriverActionMessage = view.findViewById(R.id.btnMessage);
        btnDriverActionMessage.setVisibility(View.GONE);
        btnDriverActionMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Messages the rider of the selected segment using the number Utils.getPhoneNumber
                // returns for that rider.
                if (selectedSegment != null) {
                    ParseObject obj = (ParseObject) selectedSegment.getList("children").get(0);
                    Utils.sendMessage(getContext(), Utils.getPhoneNumber(obj), "");
                }
            }
        });

        btnDriverActionCall = view.findViewById(R.id.btnCall);
        btnDriverActionCall.setVisibility(View.GONE);
        btnDriverActionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSegment != null) {
                    ParseObject obj = (ParseObject) selectedSegment.getList("children").get(0);
                    Utils.callPhone(getActivity(), Utils.getPhoneNumber(obj));
                }
            }
        });

        btnDriverActionDirections = view.findViewById(R.id.btnDirections);
        btnDriverActionDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSegment != null) {
                    // open maps intent for destination
                    LatLng coord = null;
                    // For a segment with status 2 (on board), directions lead to its drop-off map;
                    // for any other status they lead to its pickup geopoint.
                    if (selectedSegment.getInt("status") == 2) {
                        if (selectedSegment.getMap("to") != null) {
                            coord = MapUtils.getLatLng(selectedSegment.getMap("to"));
                        }

                    } else {
                        if (selectedSegment.getParseGeoPoint("from") != null) {
                            coord = MapUtils.getLatLng(selectedSegment.getParseGeoPoint("from"));
                        }
                    }
                    if (coord != null) {
                        // The destination is sent as a daddr query on a maps web URL, which
                        // ACTION_VIEW hands to whatever app can open it.
                        String uri = "http://maps.google.com/maps?&daddr=" + coord.latitude + "," + coord.longitude;
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    } else {
                        // Shown when the chosen endpoint is missing on the segment, so no maps app
                        // is opened.
                        new AlertDialog.Builder(getContext())
                                .setTitle("Couldn't find destination")
                                .setPositiveButton("Ok", null)
                                .show();
                    }
                }
            }
        });

        driverActionsView = view.findViewById(R.id.driverActionsView);
        driverActionsView.setVisibility(View.GONE);

        return view;
    }

    /**
     * When it receives any intent, it simply refetches the ride; the intent's contents are
     * ignored.
     */
    BroadcastReceiver locationBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchDataAndState();
        }
    };

    @Override
    public void dismiss() {
        // Markers are removed from the map before the map fragment itself is removed, and the
        // table is emptied so it holds no references to removed markers.
        for (String key : markers.keySet()) {
            markers.get(key).remove();
        }
        markers.clear();

        // Removes the shared map fragment from the activity's manager; onStart looks it up there
        // again the next time the dialog starts.
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(getActivity().getSupportFragmentManager().
                        findFragmentById(R.id.map))
                .commit();
        super.dismiss();
    }

    /**
     * All map markers this dialog owns, keyed by rider or driver objectId, by segment objectId
     * plus "_to" for drop-off waypoints, or by "sharedPickup" and "sharedDropOff".
     */
    Map<String, MapUtils.MarkerRef> markers = new HashMap<String, MapUtils.MarkerRef>();

    /**
     * Each run refetches once and then queues the next run, so the timer continues only while
     * locationHandler is non-null.
     */
    Runnable locationRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d("LocationMonitor: ", "Updated");
            fetchDataAndState();
            if (locationHandler != null) {
                {
                    double refreshInterval = ParseConfig.getCurrentConfig().getDouble("rideUpdateInterval", 2.0) * 1000;
                    locationHandler.postDelayed(locationRunnable, (long) refreshInterval);
                }
            }
        }
    };

    /**
     * Updates the map to match the current ride. markerKeys starts as every existing key, each
     * marker still needed is struck from it, and whatever remains at the end is removed from the
     * map.
     */
    void doSetup() {
        // Both the map and a fetched ride are required; the map-ready callback and the fetch
        // callback each call this, and only the later one does the work.
        if (map == null || !gotRide) {
            return;
        }
        List<String> markerKeys = new ArrayList<String>();
        markerKeys.addAll(markers.keySet());
        boolean hasSharedPickup = ride.get("from") != null;
        boolean hasSharedDropOff = ride.get("to") != null;

        // build and fit map to content
        if (hasSharedDropOff) {
            // The shared drop-off marker is created once and kept for every ride status, so
            // removing its key protects it from cleanup.
            MapUtils.MarkerRef shared = markers.get("sharedDropOff");
            markerKeys.remove("sharedDropOff");
            if (shared == null) {
                shared = MapUtils.sharedDropoffMarker(getContext(), map, ride, true);
                markers.put("sharedDropOff", shared);
            }
        }

        // The shared pickup marker exists only before the ride reaches status 2 or 3; after that
        // its key stays in markerKeys and it is removed below.
        if (ride.getInt("status") != 3 && ride.getInt("status") != 2) {
            if (hasSharedPickup) {
                MapUtils.MarkerRef shared = markers.get("sharedPickup");
                markerKeys.remove("sharedPickup");
                if (shared == null) {
                    shared = MapUtils.sharedPickupMarker(getContext(), map, ride, true);
                    markers.put("sharedPickup", shared);
                }
            }
        }

        ParseObject objDriver = ride.getParseObject("driver");
        // The start button is shown only to the driver, and only before the ride reaches status 2
        // or 3.
        if (ride.getInt("status") != 3 && ride.getInt("status") != 2) {

            if (Utils.isMe(objDriver)) {
                btnStartRide.setVisibility(View.VISIBLE);
            }
        }
        // Each segment returns the keys of the markers it still uses; those keys are kept.
        List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
        for (ParseObject s : segments) {
            markerKeys.removeAll(setupSegmentMarkers(s));
        }

        // While the ride status is 2, the driver gets a marker at the ride's current location,
        // keyed by the driver's objectId so it survives cleanup.
        if (ride.getInt("status") == 2 && objDriver != null && ride.containsKey("currentLocation")) {
            MapUtils.MarkerRef markerRef = markerForParseRider(ride.getParseObject("driver"));
            markerRef.marker.setPosition(MapUtils.getLatLng(ride.getMap("currentLocation")));
            markerRef.marker.setTitle(Utils.fullName(ride.getParseObject("driver")));
            markerRef.marker.setSnippet("Driver");
            markerKeys.remove(ride.getParseObject("driver").getObjectId());
        }

        // getItemPosition gives POSITION_NONE, so every page is rebuilt and each rider's status
        // text follows the fresh ride.
        segmentPager.getAdapter().notifyDataSetChanged();

        // Any key still listed belongs to a marker that nothing above claimed, such as a rider
        // from a segment that is gone, so it is removed from both the map and the table.
        for (String key : markerKeys) {
            MapUtils.MarkerRef ref = markers.get(key);
            if (ref != null) {
                ref.remove();
            }
            markers.remove(key);
        }

        // The first segment is selected by default only when nothing is selected yet, so a refetch
        // keeps the user's choice.
        if (selectedSegment == null && !segments.isEmpty()) {
            selectedSegment = segments.get(0);
        }

        // The camera moves to the selected route only on the first pass and only when the ride
        // status is 2; later refreshes leave the camera where the user put it.
        boolean shouldFocus = false;
        if (isInitialSetup && ride.getInt("status") == 2) {
            shouldFocus = true;
        }

        setSelectedSegment(selectedSegment, false, shouldFocus);

        // The default fit runs while isInitialSetup is still true, which is the flag
        // setDefaultBounds passes on to MapUtils.
        if (isInitialSetup) {
            setDefaultBounds();
        }
        isInitialSetup = false;
    }

    /**
     * Returns the cached marker for this rider's objectId, or creates one with the rider's icon;
     * it returns null only when the map is not ready.
     */
    MapUtils.MarkerRef markerForParseRider(ParseObject rider) {
        if (markers.get(rider.getObjectId()) != null) {
            return markers.get(rider.getObjectId());
        }

        if (map == null) {
            return null;
        }

        // New markers start at 0,0 as a placeholder; every caller sets the real position right
        // after this returns.
        MapUtils.MarkerRef markerRef = new MapUtils.MarkerRef(map.addMarker(new MarkerOptions().position(new LatLng(0, 0))));
        MapUtils.mapIconWithParseObject(getContext(), rider, markerRef);
        markers.put(rider.getObjectId(), markerRef);
        return markerRef;
    }


    /**
     * Places the markers for one segment and returns their keys so doSetup will keep them; a key
     * left out of the result leads to that marker being removed.
     */
    List<String> setupSegmentMarkers(ParseObject segment) {
        List<String> ret = new ArrayList<>();
        ParseObject rider = (ParseObject) segment.getList("children").get(0);
        boolean hasSharedDropOff = ride.get("to") != null;
        // A per-segment drop-off waypoint exists only when there is no shared drop-off, the
        // segment is not yet dropped off (status 3), and it has a "to" location.
        if (!hasSharedDropOff && segment.getInt("status") != 3 && segment.get("to") != null) {
            MapUtils.MarkerRef markerSegmentDropoff = markers.get(segment.getObjectId() + "_to");
            ret.add(segment.getObjectId() + "_to");

            // The waypoint is built once from an inflated view showing the rider's first initial;
            // later passes reuse it without moving it.
            if (markerSegmentDropoff == null) {
                View markerView = LayoutInflater.from(getContext()).inflate(R.layout.view_connection_map_marker_text, null, false);
                ((TextView) markerView.findViewById(R.id.lblText)).setText(Utils.firstInitial(rider));
                markerView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.waypoint_end));
                Marker marker = map.addMarker(new MarkerOptions()
                        .icon(MapUtils.createMarkerIconFromView(getContext(), markerView))
                        .position(MapUtils.getLatLng(segment.getMap("to"))));
                marker.setTag(segment);
                marker.setTitle(rider.getString("firstName") + " (Drop-off Location)");
                marker.setSnippet(segment.getString("dropOffAddress"));
                markers.put(segment.getObjectId() + "_to", new MapUtils.MarkerRef(marker));
            }
        }

        // The rider marker follows the ride's current location while the segment status is 2, sits
        // at the drop-off once the status is 3, and otherwise sits at the pickup point. A status-2
        // segment with no currentLocation on the ride falls through to the pickup branch and gets
        // the "(Pickup Location)" title.
        if (segment.getInt("status") == 2 && ride.getMap("currentLocation") != null) {
            MapUtils.MarkerRef markerRef = markerForParseRider(rider);
            markerRef.marker.setPosition(MapUtils.getLatLng(ride.getMap("currentLocation")));
            markerRef.marker.setTag(segment);
            ret.add(rider.getObjectId());
            markerRef.marker.setTitle(rider.getString("firstName") + " (Picked Up)");
        } else if (segment.getInt("status") == 3 && segment.getMap("to") != null) {
            MapUtils.MarkerRef markerRef = markerForParseRider(rider);
            markerRef.marker.setPosition(MapUtils.getLatLng(segment.getMap("to")));
            markerRef.marker.setTag(segment);
            ret.add(rider.getObjectId());
            markerRef.marker.setTitle(rider.getString("firstName") + " (Dropped Off)");
            markerRef.marker.setSnippet(segment.getString("dropOffAddress"));
        } else {

            // If the segment has no pickup geopoint, no rider marker is claimed, so doSetup
            // removes any earlier one.
            if (segment.getParseGeoPoint("from") != null) {
                MapUtils.MarkerRef markerRef = markerForParseRider(rider);
                markerRef.marker.setPosition(MapUtils.getLatLng(segment.getParseGeoPoint("from")));
                markerRef.marker.setTag(segment);
                ret.add(rider.getObjectId());
                markerRef.marker.setTitle(rider.getString("firstName") + " (Pickup Location)");
                markerRef.marker.setSnippet(segment.getString("pickupAddress"));
            }
        }
        return ret;
    }

    /**
     * Shows or hides the driver controls for the selected segment; when the ride status is not 2
     * and a segment is selected, the pickup, drop-off and complete buttons are left as they were.
     */
    void setupActionButtons() {
        // The contact-and-directions strip is visible only to the ride's own driver while the ride
        // status is 2.
        driverActionsView.setVisibility((!Utils.isMe(ride.getParseObject("driver")) || ride.getInt("status") != 2) ? View.GONE : View.VISIBLE);
        // With no selection, every per-rider action is hidden.
        if (selectedSegment == null) {
            btnDriverActionMessage.setVisibility(View.GONE);
            btnDriverActionCall.setVisibility(View.GONE);

            btnPickup.setVisibility(View.GONE);
            btnDropoff.setVisibility(View.GONE);
            btnCompleteRide.setVisibility(View.GONE);
            return;
        }

        ParseObject rider = (ParseObject) selectedSegment.getList("children").get(0);

        // The buttons are first all hidden and then at most one is shown, so a previous segment's
        // button never stays on screen.
        if (ride.getInt("status") == 2) {
            boolean isAllDone = true;
            List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
            for (ParseObject s : segments) {
                if (s.getInt("status") != 3) {
                    isAllDone = false;
                }
            }
            // The complete button appears only once every segment has status 3; until then the
            // selected segment's status decides: 1 shows the pickup button, 2 shows the drop-off
            // button, and 3 shows neither.
            if (isAllDone) {
                btnCompleteRide.setVisibility(View.VISIBLE);
                btnPickup.setVisibility(View.GONE);
                btnDropoff.setVisibility(View.GONE);
            } else {
                btnCompleteRide.setVisibility(View.GONE);
                btnDropoff.setVisibility(View.GONE);
                btnPickup.setVisibility(View.GONE);
                if (selectedSegment.getInt("status") == 1) {
                    String message = "Confirm Pickup for " + rider.getString("firstName");
                    btnPickup.setText(message);
                    btnPickup.setVisibility(View.VISIBLE);
                } else if (selectedSegment.getInt("status") == 2) {
                    String message = "Confirm Drop-off for " + rider.getString("firstName");
                    btnDropoff.setText(message);
                    btnDropoff.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Animates the camera so both route ends fit, with 150 dp of padding on every side.
     */
    void setBoundsWithRoute(LatLng a, LatLng b) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(a);
        builder.include(b);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPix(getContext(), 150));
        map.animateCamera(cu);
    }

    /**
     * Fits the camera to the ride plus all its segments, using the same 150 dp padding.
     */
    void setDefaultBounds() {
        List<ParseObject> objects = new ArrayList<>();
        objects.add(ride);
        objects.addAll(Utils.getSegmentsFromRide(ride));
        MapUtils.setBoundsWithRides(map, objects, Utils.dpToPix(getContext(), 150), isInitialSetup);
    }

    /**
     * Makes segment the current selection and syncs the buttons, the pager page, the info window
     * and the route line. shouldAdjustMap decides whether the camera moves.
     */
    void setSelectedSegment(final ParseObject segment, boolean shouldFlipPage, boolean shouldAdjustMap) {
        selectedSegment = segment;

        // The passed segment may be an older copy taken from a marker tag or a page; the instance
        // with the same objectId in the current ride replaces it, so the status checks below read
        // fresh data. If no match is found, the passed object is kept.
        if (segment != null) {
            for (ParseObject s : Utils.getSegmentsFromRide(ride)) {
                if (s.getObjectId().equals(segment.getObjectId())) {
                    selectedSegment = s;
                    break;
                }
            }
        }

        // The buttons are updated before the null check, so clearing the selection also hides the
        // per-rider buttons.
        setupActionButtons();
        if (segment == null) {
            clearRoute();

            if (shouldAdjustMap) {
                setDefaultBounds();
            }

            return;
        }

        int segIdx = Utils.indexOf(Utils.getSegmentsFromRide(ride), new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject seg) {
                return seg.getObjectId().equals(segment.getObjectId());
            }
        });

        // The page moves only when it differs from the current one; this is what ends the loop
        // with onPageSelected.
        if (segIdx != -1) {
            if (segmentPager.getCurrentItem() != segIdx) {
                segmentPager.setCurrentItem(segIdx, true);
            }
        }
        // The info window normally opens on the rider's marker, but for a segment with status 2 it
        // opens on the drop-off marker: the shared one if there is one, otherwise the segment's
        // own "_to" waypoint.
        ParseObject rider = (ParseObject) segment.getList("children").get(0);
        MapUtils.MarkerRef markerRef = markers.get(rider.getObjectId());
        if (selectedSegment.getInt("status") == 2) {
            markerRef = markers.get("sharedDropOff");
            if (markerRef == null) {
                markerRef = markers.get(segment.getObjectId() + "_to");
            }
        }

        if (markerRef != null) {
            markerRef.marker.showInfoWindow();
        }

        // A dropped-off segment or a ride with status 3 gets no route line.
        if (selectedSegment.getInt("status") == 3 || ride.getInt("status") == 3) {
            clearRoute();
            if (shouldAdjustMap) {
                setDefaultBounds();
            }
        } else if (ride.getInt("status") != 2 && segment.getParseGeoPoint("from") != null && segment.getMap("to") != null) {
            // Before the ride reaches status 2, the planned pickup-to-drop-off route is drawn.
            LatLng a = MapUtils.getLatLng(segment.getParseGeoPoint("from"));
            LatLng b = MapUtils.getLatLng(segment.getMap("to"));
            drawRoute(a, b);
            if (shouldAdjustMap) {
                setBoundsWithRoute(a, b);
            }
        } else if (ride.getInt("status") == 2 && segment.getParseGeoPoint("from") != null && segment.getMap("to") != null) {
            LatLng a = MapUtils.getLatLng(segment.getParseGeoPoint("from"));
            // During the ride, the route starts at the ride's current location and falls back to
            // the pickup point.
            if (ride.getMap("currentLocation") != null) {
                a = MapUtils.getLatLng(ride.getMap("currentLocation"));
            }
            LatLng b = MapUtils.getLatLng(segment.getMap("to"));
            // The ride's own driver, looking at a rider not yet on board, is routed to that
            // rider's pickup instead of the drop-off; for example, with segment status 1 the line
            // runs from the current location to the "from" point.
            if (Utils.isMe(ride.getParseObject("driver")) && selectedSegment.getInt("status") != 2) {
                b = MapUtils.getLatLng(segment.getParseGeoPoint("from"));
            }
            drawRoute(a, b);
            if (shouldAdjustMap) {
                setBoundsWithRoute(a, b);
            }
        }
    }

    /**
     * Counts pending route requests: drawRoute raises it, clearRoute lowers it but never below
     * zero, and a response is drawn only while it is above zero.
     */
    int drawCnt = 0;

    /**
     * After one drawRoute and one clearRoute the count is back to 0, so a directions response that
     * arrives later is thrown away instead of redrawing a cleared route.
     */
    void clearRoute() {
        drawCnt -= 1;
        if (drawCnt < 0) {
            drawCnt = 0;
        }
        if (selectedPolyLine != null) {
            selectedPolyLine.remove();
        }
        selectedPolyLine = null;
    }

    /**
     * Asks the directions service for a route between the two points and draws the overview
     * polyline of the first route on the shared line.
     */
    public void drawRoute(LatLng from, LatLng to) {
        drawCnt += 1;
        // The base URL comes from MyApplication; the coordinates are written as lat,lng pairs in
        // the origin and destination parameters.
        String url = MyApplication.mapsApiUrl + "directions/json?origin=" +
                from.latitude + "," + from.longitude + "&destination=" + to.latitude + "," + to.longitude;

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (getContext() == null) {
                    return;
                }
                try {
                    // If the response has no routes, getJSONObject(0) throws JSONException, which
                    // is caught below, and nothing is drawn.
                    if (drawCnt > 0) {
                        JSONArray routes = response.getJSONArray("routes");

                        // Only the first route's overview polyline is used; its points use the
                        // encoded polyline format that PolyUtil.decode turns into LatLngs.
                        JSONObject route = routes.getJSONObject(0);
                        JSONObject overviewPolyLine = route.getJSONObject("overview_polyline");
                        String encodedString = overviewPolyLine.getString("points");
                        if (selectedPolyLine == null) {
                            selectedPolyLine = map.addPolyline(new PolylineOptions()
                                    .color(ContextCompat.getColor(getContext(), R.color.colorBlue))
                                    .width(Utils.dpToPix(getContext(), 5)));
                        }
                        // Setting the points on the existing line replaces the previous route
                        // instead of adding a second line.
                        selectedPolyLine.setPoints(PolyUtil.decode(encodedString));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * A marker whose tag is a segment selects that segment; any other marker clears the selection,
     * which removes the route and refits the map.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() instanceof ParseObject) {
            setSelectedSegment((ParseObject) marker.getTag(), true, true);
        } else {
            setSelectedSegment(null, false, true);
        }
        // Returning false keeps the map's default tap behaviour, so the camera moves to the marker
        // and its info window opens.
        return false;
    }

    /**
     * Ends the whole ride through Utils.endRide, then refetches so the buttons and markers show
     * the result.
     */
    void completeRide() {
        showProgressDialog();
        Utils.endRide(getContext(), ride, new Utils.CompletionHandler() {
            @Override
            public void onComplete(Object result, Object error) {
                if (error != null) {
                    Utils.stopLocationUpdates(ride);
                }

                if (getContext() == null) {
                    return;
                }
                // The refetch sees status 3 and stops polling and location updates in its own
                // callback.
                fetchDataAndState();
                clearRoute();
                hideProgressDialog();
            }
        });
    }

    /**
     * Sends the segment's objectId to the StartRide cloud function; a null segment or one whose
     * status is already 2 is ignored.
     */
    void confirmPickup(final ParseObject segment) {
        if (segment == null || segment.getInt("status") == 2) {
            return;
        }


        showProgressDialog();
        ParseCloud.callFunctionInBackground("StartRide", new HashMap<String, Object>() {{
            put("objectId", segment.getObjectId());
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // The error is not inspected; the refetch shows whatever state the server now has.
                fetchDataAndState();
                clearRoute();
                hideProgressDialog();
            }
        });

    }

    /**
     * Sends the segment's objectId to the EndRide cloud function; a null segment or one whose
     * status is already 3 is ignored.
     */
    void confirmDropOff(final ParseObject segment) {

        if (segment == null || segment.getInt("status") == 3) {
            return;
        }
        showProgressDialog();
        ParseCloud.callFunctionInBackground("EndRide", new HashMap<String, Object>() {{
            put("objectId", segment.getObjectId());
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                fetchDataAndState();
                clearRoute();
                hideProgressDialog();
            }
        });
    }

    /**
     * Sends StartRide for every segment whose status is not 2, all at once without waiting for
     * earlier calls; each callback refetches and closes one progress call.
     */
    void confirmPickupAll() {
        showProgressDialog(new OnCompletionHandler() {
            @Override
            public void onComplete() {
                fetchDataAndState();
            }
        });
        // Segments already picked up (status 2) are skipped, so none is confirmed twice.
        for (final ParseObject segment : Utils.getSegmentsFromRide(ride)) {
            if (segment.getInt("status") == 2) {
                continue;
            }
            showProgressDialog();
            ParseCloud.callFunctionInBackground("StartRide", new HashMap<String, Object>() {{
                put("objectId", segment.getObjectId());
            }}, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    fetchDataAndState();
                    clearRoute();
                    hideProgressDialog();
                }
            });
        }
        hideProgressDialog();
    }

    /**
     * Sends EndRide for every segment whose status is not 3, all at once; each callback refetches,
     * clears the route and closes one progress call.
     */
    void confirmDropOffAll() {
        showProgressDialog(new OnCompletionHandler() {
            @Override
            public void onComplete() {
                fetchDataAndState();
            }
        });
        // Segments already dropped off (status 3) are skipped.
        for (final ParseObject segment : Utils.getSegmentsFromRide(ride)) {
            if (segment.getInt("status") == 3) {
                continue;
            }
            showProgressDialog();
            ParseCloud.callFunctionInBackground("EndRide", new HashMap<String, Object>() {{
                put("objectId", segment.getObjectId());
            }}, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    fetchDataAndState();
                    clearRoute();
                    hideProgressDialog();
                }
            });
        }
        hideProgressDialog();
    }
}
