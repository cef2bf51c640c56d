/*
 * Renders one route post (a header for its type, the poster, time, weekday circles, seats and
 * cost, a description and a message button) and can draw the post's two points on a GoogleMap.
 * onFinishInflate must run first, because it looks up every child view and fills dayViews;
 * setupWithRoute then fills those views from a ParseObject and records curRouteId. setupMap is a
 * separate step that does nothing until the owner sets isMapLayedout. It moves the camera, adds a
 * circle for each known point and, when both exist, requests directions over HTTP and draws the
 * decoded path. curRouteId lets a late directions reply be dropped once the layout shows another
 * route.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.ParseObject;
import com.torratec.pogo.Constants;
import com.torratec.pogo.Controls.WebImage;
import com.torratec.pogo.CreateRoutePostMessageActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutePostLayout extends LinearLayout {

    View viewHeaderShare, viewHeaderDrive, viewHeaderRide;
    WebImage imgUser;
    TextView lblName;
    TextView lblTitle;
    TextView lblTime;
    TextView lblDescription;
    TextView lblSeats;
    TextView lblCost;
    TextView btnMessage;
    View badgeMatch;
    View badgePro;
    /**
     * Keys are the day strings read from the route's daysRiding and daysDriving lists and from
     * Utils.dayKeys, so lookups only find a circle when a string matches one of these seven keys
     * exactly.
     */
    Map<String, TextView> dayViews = new HashMap<>();

    /**
     * Colour states for formatDay. They are local to this view and separate from the
     * Constants.RoutePostType values used for headers.
     */
    static final int NONE = -1;
    static final int RIDE = 0;
    static final int DRIVE = 1;
    static final int FLEXIBLE = 2;
    Circle startMarker, endMarker;
    Polyline polyLine;
    /**
     * Set by the owner once the map view has a size; setupMap returns at once while it is false.
     */
    public boolean isMapLayedout;
    /**
     * Object ID of the route last passed to setupWithRoute, compared inside the directions
     * callback.
     */
    String curRouteId;

    public RoutePostLayout(Context context) {
        super(context);
    }

    public RoutePostLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutePostLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoutePostLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        // Runs after XML inflation, so the children exist; setupWithRoute relies on every lookup
        // here, including the seven day circles it resets.
        super.onFinishInflate();

        viewHeaderShare = findViewById(R.id.shareHeader);
        viewHeaderDrive = findViewById(R.id.driveHeader);
        viewHeaderRide = findViewById(R.id.rideHeader);
        imgUser = (WebImage) findViewById(R.id.imgUser);
        lblName = (TextView) findViewById(R.id.lblName);
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTime = (TextView) findViewById(R.id.lblTime);
        lblDescription = (TextView) findViewById(R.id.lblDescription);
        lblSeats = (TextView) findViewById(R.id.lblSeats);
        lblCost = (TextView) findViewById(R.id.lblCost);
        btnMessage = (TextView) findViewById(R.id.btnMessage);
        badgeMatch = findViewById(R.id.badgeMatch);
        badgePro = findViewById(R.id.badgePro);

        View view = findViewById(R.id.daysContainer);
        dayViews.put("Mon", (TextView)view.findViewById(R.id.monday));
        dayViews.put("Tue", (TextView)view.findViewById(R.id.tuesday));
        dayViews.put("Wed", (TextView)view.findViewById(R.id.wednesday));
        dayViews.put("Thu", (TextView)view.findViewById(R.id.thursday));
        dayViews.put("Fri", (TextView)view.findViewById(R.id.friday));
        dayViews.put("Sat", (TextView)view.findViewById(R.id.saturday));
        dayViews.put("Sun", (TextView)view.findViewById(R.id.sunday));
    }

    /**
     * Rebinds every part of the post, so a reused view keeps nothing from its previous route. It
     * needs onFinishInflate to have run and a route whose driver pointer is set, since the driver
     * is read without a null check.
     */
    public void setupWithRoute(final ParseObject route) {
        // Recorded first so that any directions reply still in flight for an earlier route no
        // longer matches.
        curRouteId = route.getObjectId();

        // Setup Header
        int type = route.getInt("type");
        // Any other type hides all three headers and falls into the last branch below.
        viewHeaderShare.setVisibility(type == Constants.RoutePostType.SHARE ? VISIBLE : GONE);
        viewHeaderDrive.setVisibility(type == Constants.RoutePostType.DRIVE ? VISIBLE : GONE);
        viewHeaderRide.setVisibility(type == Constants.RoutePostType.RIDE ? VISIBLE : GONE);
        lblTitle.setText(Utils.routeTitle(route));

        // Setup User
        final ParseObject user = route.getParseObject("driver");
        imgUser.setParseFile(user.getParseFile("picture"));
        imgUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.gotoProfile(getContext(), user);
            }
        });

        badgePro.setVisibility(user.getBoolean("pro") ? VISIBLE : GONE);
        // Shows "Posted By " followed by the driver's full name in bold.
        lblName.setText(new AttributedString().append("Posted By ").appendBold(Utils.fullName(user)));

        // Setup Time
        String time = Utils.formatTimeForRoute(route);
        lblTime.setText(time);
        // Hidden when formatTimeForRoute gives null or an empty string.
        lblTime.setVisibility(TextUtils.isEmpty(time) ? GONE : VISIBLE);

        // Setup Days
        for (TextView dayView : dayViews.values()) formatDay(dayView, NONE);

        // All days were just reset to NONE, so only this route's days end up coloured. In a share
        // post a day in both lists is FLEXIBLE, a day only in daysDriving is DRIVE, and a day only
        // in daysRiding is RIDE.
        if (type == Constants.RoutePostType.SHARE) {
            lblSeats.setText(route.getInt("seats") + " seats available");
            // A share post with 0 seats still gets the text "0 seats available", but the label is
            // GONE and takes no space.
            lblSeats.setVisibility(route.getInt("seats") > 0 ? VISIBLE : GONE);
            lblCost.setVisibility(GONE);

            List<String> daysRiding = route.getList("daysRiding");
            List<String> daysDriving = route.getList("daysDriving");
            if (daysRiding == null) daysRiding = new ArrayList<>();
            if (daysDriving == null) daysDriving = new ArrayList<>();

            // Walks the fixed day keys rather than the route lists, so each day is checked against
            // both lists once; for example, Mon in both lists gives a green circle, Tue only in
            // daysDriving gives blue, and Wed only in daysRiding gives orange.
            for (String day : Utils.dayKeys) {
                boolean driving = daysDriving.contains(day);
                boolean riding = daysRiding.contains(day);
                if (driving || riding) formatDay(dayViews.get(day), (driving && riding) ? FLEXIBLE : driving ? DRIVE : RIDE);
            }
        }
        else if (type == Constants.RoutePostType.DRIVE) {
            lblSeats.setText(route.getInt("seats") + " seats available");
            // INVISIBLE, unlike the other two branches, keeps the label's space when a drive post
            // has 0 seats.
            lblSeats.setVisibility(route.getInt("seats") > 0 ? VISIBLE : INVISIBLE);
            lblCost.setVisibility(VISIBLE);
            // Pro drivers show "$/seat varies"; every other driver shows a fixed "$7/seat".
            lblCost.setText(user.getBoolean("pro") ? "$/seat varies" : "$7/seat");
            List<String> daysDriving = route.getList("daysDriving");
            if (daysDriving == null) daysDriving = new ArrayList<>();
            // Days come from the route's own list here, so each entry must be one of the dayViews
            // keys.
            for (String day : daysDriving) formatDay(dayViews.get(day), DRIVE);
        }
        else { // ride
            // Ride posts state seats needed rather than available, and never show a cost.
            lblSeats.setText(route.getInt("seats") + " seats needed");
            lblSeats.setVisibility(route.getInt("seats") > 0 ? VISIBLE : GONE);
            lblCost.setVisibility(GONE);

            List<String> daysRiding = route.getList("daysRiding");
            if (daysRiding == null) daysRiding = new ArrayList<>();
            for (String day : daysRiding) formatDay(dayViews.get(day), RIDE);
        }

        // Setup Match
        badgeMatch.setVisibility(GONE);

        // Setup About
        lblDescription.setText(route.getString("about"));
        // The description label is hidden when "about" is missing or empty.
        lblDescription.setVisibility(TextUtils.isEmpty(route.getString("about")) ? GONE : VISIBLE);

        // Setup Message
        btnMessage.setVisibility(!Utils.isMe(user) ? VISIBLE : GONE);
        // Any type other than share or ride gets the request wording.
        btnMessage.setText(type == Constants.RoutePostType.SHARE ? "Message to share rides" :
                            (type == Constants.RoutePostType.RIDE ? "Message to offer a ride" : "Message to request a ride"));
        btnMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), CreateRoutePostMessageActivity.class);
                // Only the string key from MyApplication.cacheParseObject goes into the Intent,
                // not the route itself.
                i.putExtra("cacheId", MyApplication.cacheParseObject(route));
                getContext().startActivity(i);
            }
        });
    }

    /**
     * Sets one day circle's background and text colour: NONE is grey text on a white circle with a
     * grey stroke, and FLEXIBLE, DRIVE and RIDE are white text on green, blue and orange. Any
     * other value leaves the view as it was.
     */
    void formatDay(TextView view, int dayType) {
        if (dayType == NONE) {
            view.setBackgroundResource(R.drawable.circle_white_grey_stroke);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGray));
        }
        else if (dayType == FLEXIBLE) {
            view.setBackgroundResource(R.drawable.circle_green);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        }
        else if (dayType == DRIVE) {
            view.setBackgroundResource(R.drawable.circle_blue);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        }
        else if (dayType == RIDE) {
            view.setBackgroundResource(R.drawable.circle_orange);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        }
    }

    // MAP SUPPORT
    public void setupMap(final GoogleMap map, final ParseObject route) {

        // Make sure map is laid out before setting it up, otherwise there aren't any dimens, and it doesn't work.
        if (!isMapLayedout || map == null || route == null) return;

        // Compute pickup and/or dropoff
        LatLng[] addresses = Utils.getPickupAndDropoffFromRoute(route);
        // Either point may be null; with neither there is nothing to show, so the map is left
        // untouched.
        if (addresses[0] == null && addresses[1] == null) return;

        // Setup Map
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Move camera to show addresses
        if (addresses[0] == null || addresses[1] == null || addresses[0].equals(addresses[1])) {
            // With one point, or two equal points, the camera centres on whichever point is
            // present at zoom 12.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom((addresses[0] != null ? addresses[0] : addresses[1]), 12));
        }
        else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(addresses[0]);
            builder.include(addresses[1]);
            // Two distinct points are fitted into view with 20 dp of padding. newLatLngBounds
            // needs a map that has a size, which is the reason for the isMapLayedout guard.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPix(getContext(), 20)));
        }

        // Pins
        if (addresses[0] != null) {
            // Reads the zoom after moveCamera has applied, so the circle's 10 dp radius is
            // measured at the zoom actually shown.
            double radiusMeters = dpToMapMeters(addresses[0], 10, map.getCameraPosition().zoom);
            map.addCircle(new CircleOptions()
                    .center(addresses[0])
                    .fillColor(0x6625a6eb)
                    .radius(radiusMeters)
                    .strokeWidth(2)
                    .strokeColor(0xff25a6eb));
        }
        // The second point gets a circle styled the same way as the first.
        if (addresses[1] != null) {
            double radiusMeters = dpToMapMeters(addresses[1], 10, map.getCameraPosition().zoom);
            map.addCircle(new CircleOptions()
                    .center(addresses[1])
                    .fillColor(0x6625a6eb)
                    .radius(radiusMeters)
                    .strokeWidth(2)
                    .strokeColor(0xff25a6eb));
        }

        // Lines
        if (addresses[0] != null && addresses[1] != null) {

            // Setup directions request url with start + end points
            String url = MyApplication.mapsApiUrl + "directions/json?" +
                            "origin=" + addresses[0].latitude + "," + addresses[0].longitude +
                            "&destination=" + addresses[1].latitude + "," + addresses[1].longitude;

            // Request directions from Google
            AsyncHttpClient client = new AsyncHttpClient();
            // The request is asynchronous; the line is added later, from the handler, only if the
            // reply still belongs to this route.
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);

                    // Ignore the response if the view has been reused for another route
                    if (getContext() == null) return;
                    // A route with a null object ID passes this check and its line is always
                    // drawn.
                    if (route.getObjectId() != null && !route.getObjectId().equals(curRouteId)) return;
                    try {
                        // The returned coordinates are encoded, so decode them
                        String encodedCoordinates = object.getJSONArray("routes").getJSONObject(0)
                                .getJSONObject("overview_polyline").getString("points");
                        Polyline line = map.addPolyline(new PolylineOptions()
                                .color(ContextCompat.getColor(getContext(), R.color.colorBlue))
                                .width(Utils.dpToPix(getContext(), 5)));
                        // PolyUtil.decode turns the encoded polyline string into the list of
                        // LatLng points.
                        line.setPoints(PolyUtil.decode(encodedCoordinates));
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Converts a size in dp to metres on the ground at the given latitude and zoom. 156543.03392
     * is the metres-per-pixel scale of the standard Web Mercator map at zoom 0 on the equator;
     * each zoom level halves it and cos(latitude) shrinks it toward the poles. At latitude 0 and
     * zoom 12 the scale is 156543.03392 / 4096 ≈ 38.2 m, so if dpToPix returns 20 pixels for 10 dp
     * the result is about 764 m.
     */
    double dpToMapMeters(LatLng latLng, float dp, float zoom) {
        double scale = Math.cos(latLng.latitude * Math.PI / 180) * 156543.03392 / Math.pow(2, zoom);
        float size = Utils.dpToPix(getContext(), dp);
        return size * scale;
    }
}
