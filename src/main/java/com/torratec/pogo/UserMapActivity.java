/*
 * Shows a set of users on a Google Map, clustering nearby users and drawing each one with a round
 * avatar. Callers pack ParseObjects into plain serializable maps under "users_data". onCreate
 * unpacks them into UserData, and once the map has loaded, doSetup builds the cluster manager and
 * adds one item per user that has a location. Avatars load asynchronously, and each loaded avatar
 * replaces its item with one that carries the icon. Tapping a cluster whose members sit almost on
 * one spot lays them out on a screen-space circle as standalone markers. CustomClusterRenderer
 * tracks these markers and returns them to clustering when the user zooms out.
 */
package com.torratec.pogo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.android.internal.util.Predicate;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Utils.MapUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class UserMapActivity extends BaseActivity {
    GoogleMap map;
    NavigationBar navBar;

    /**
     * True when the activity is recreated from saved state, and then the initial camera fit is
     * skipped.
     */
    boolean isReload = false;

    /**
     * Stays null when no "users_data" extra was supplied, and in that case doSetup adds nothing.
     */
    List<UserData> users;

    public static final double SPIRAL_ANGLE_STEP = 0.2;
    private static final double TWO_PI = 2d * Math.PI;
    private static final double RADIUS_SCALE_FACTOR = 10.0;

    private ClusterManager<UserClusterItem> clusterManager;
    CustomClusterRenderer clusterRenderer;

    /**
     * Caches markers by objectId so markerForUser creates at most one marker per user.
     */
    Map<String, MapUtils.MarkerRef> markers = new HashMap<>();

    public UserMapActivity() {
    }

    /**
     * Nothing is stored for a null or empty list, so the receiving activity sees no extra and
     * leaves users null.
     */
    static public void serializeUsersToIntent(Intent intent, List<ParseObject> users) {
        if (users != null && !users.isEmpty()) {
            intent.putExtra("users_data", UserMapActivity.serializeUsers(users));
        }
    }
    static public void serializeUsersToBundle(Bundle bundle, List<ParseObject> users) {
        if (users != null && !users.isEmpty()) {
            bundle.putSerializable("users_data", UserMapActivity.serializeUsers(users));
        }
    }

    /**
     * Reduces each ParseObject to a HashMap of plain values: its objectId, its className, its
     * location when present and its picture URL when present. A missing value leaves its key
     * absent. ArrayList and HashMap are Serializable, which is what lets the result travel in an
     * Intent or Bundle.
     */
    static ArrayList<HashMap<String, Object>> serializeUsers(List<ParseObject> users) {
        ArrayList<HashMap<String, Object>> serialData = new ArrayList<>();
        for (ParseObject user : users) {
            HashMap<String, Object> thisData = new HashMap<>();
            thisData.put("objectId", user.getObjectId());
            thisData.put("className", user.getClassName());
            if (user.getParseGeoPoint("location") != null) {
                thisData.put("location", Utils.serializeParseGeoPoint(user.getParseGeoPoint("location")));
            }
            ParseFile file = user.getParseFile("picture");
            if (file != null) {
                thisData.put("picture", file.getUrl());
            }
            serialData.add(thisData);
        }
        return serialData;
    }

    /**
     * Reverses serializeUsers. Each user gets a ParseObject that carries only its class name and
     * objectId, which is enough for profile navigation and for id comparisons. Users without a
     * "location" key keep a null location and are skipped when items are added.
     */
    static List<UserData> deserializeUsers(List<HashMap<String, Object>> data) {
        List<UserData> deserialData = new ArrayList<>();
        for (HashMap<String, Object> thisData : data) {
            UserData thisUser = new UserData();
            ParseObject user = ParseObject.create((String)thisData.get("className"));
            user.setObjectId((String) thisData.get("objectId"));
            thisUser.parseObject = user;
            if (thisData.containsKey("location")) {
                thisUser.location = UserMapActivity.getLatLng(Utils.deserializeParseGeoPoint((HashMap<String, Object>) thisData.get("location")));
            }
            if (thisData.containsKey("picture")) {
                thisUser.pictureURL = (String)thisData.get("picture");
            }
            deserialData.add(thisUser);
        }
        return deserialData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_map);
        navBar = (NavigationBar)findViewById(R.id.navBar);
        navBar.lblTitle.setText("Members");
        navBar.btnLeft.setIcon(R.drawable.close);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navBar.btnRight.setVisibility(View.INVISIBLE);
        // The cast relies on the sender having used serializeUsersToIntent or
        // serializeUsersToBundle under the same key.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("users_data")) {
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) getIntent().getExtras().getSerializable("users_data");
            users = UserMapActivity.deserializeUsers(data);
        }
        isReload = (savedInstanceState != null);
    }


    @Override
    public void onStart() {
        super.onStart();
        showProgressDialog();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    public void onMapLoaded() {
                        doSetup();
                        hideProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Works in screen pixels so the spacing does not depend on zoom. Each slot is a 30 dp icon
     * plus a 5 dp gap, and the circumference is sized to hold n slots, so radius = n·d/2π. For
     * example, if 30 dp and 5 dp are 90 and 15 pixels, d is 105, and 4 points get a radius of
     * about 66.8 pixels at angles 0, π/2, π and 3π/2. Each pixel point is converted back to a
     * LatLng at the current zoom.
     */
    private List<LatLng> generatePtsCircle(final int numberOfPoints, final LatLng center) {
        // screen representation of the center
        final Point screenLocation = map.getProjection().toScreenLocation(center);
        final double d = Utils.dpToPix(this, 30) + Utils.dpToPix(this, 5);
        final double radius = (numberOfPoints * d) / TWO_PI;
        final double angleIncrement = TWO_PI / numberOfPoints;

        final List<LatLng> latLngList = new ArrayList<LatLng>(numberOfPoints);

        for (int index = 0; index < numberOfPoints; index++) {
            final double angle = index * angleIncrement;
            final int newX = (int) (screenLocation.x + radius * Math.cos(angle));
            final int newY = (int) (screenLocation.y + radius * Math.sin(angle));
            latLngList.add(map.getProjection().fromScreenLocation(new Point(newX, newY)));
        }
        return latLngList;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    void doSetup() {
        if (map == null) {
            return;
        }

        if (users == null) {
            return;
        }

        // Makes setup run once even if onMapLoaded fires again later.
        if (clusterManager != null) {
            return;
        }

        clusterManager = new ClusterManager<>(this, map);
        clusterRenderer = new CustomClusterRenderer(this, map, clusterManager);
        clusterRenderer.setMinClusterSize(1);
        clusterManager.setRenderer(clusterRenderer);

        // Returning true consumes the tap, so opening the profile replaces the map's default
        // marker behaviour.
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<UserClusterItem>() {
            @Override
            public boolean onClusterItemClick(UserClusterItem item) {
                if (item.userData.parseObject != null) {
                    Utils.gotoProfile(UserMapActivity.this, item.userData.parseObject);
                }
                return true;
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener< UserClusterItem >() {
            //on cluster tap
            @Override
            public boolean onClusterClick(Cluster< UserClusterItem > cluster) {
                //spread the items in a circle only if they all sit at nearly the same position
                boolean belowThreshold = true;
                // SphericalUtil gives metres, so the members are spread only when every one lies
                // within 50 m of the cluster centre. Clusters that are genuinely spread out keep
                // their normal behaviour.
                for(UserClusterItem i : cluster.getItems()){
                    if (SphericalUtil.computeDistanceBetween(cluster.getPosition(), i.getPosition()) > 50) {
                        belowThreshold = false;
                        break;
                    }
                }
                if (belowThreshold) {
                    List<LatLng> circlePos = generatePtsCircle(cluster.getItems().size(), cluster.getPosition());
                    int index = 0;
                    for (UserClusterItem u : cluster.getItems()) {
                        // Each item leaves the manager so it is not drawn again inside a cluster.
                        // It becomes a plain map marker at its circle slot, tagged with its
                        // ParseObject so a tap opens the profile, and it is recorded in
                        // spreadItems so onCameraIdle can gather it back later.
                        clusterManager.removeItem(u);

                        MarkerOptions opts = new MarkerOptions()
                                .icon(u.icon)
                                .position(circlePos.get(index));
                        u.marker = map.addMarker(opts);
                        u.marker.setTag(u.userData.parseObject);

                        clusterRenderer.spreadItems.add(u);
                        index++;

                    }
                    clusterManager.cluster();
                }
                // Returning false lets the map's default marker handling run after the spread.
                return false;
            }
        });

        map.setOnMarkerClickListener(clusterManager);
        // ClusterManager passes camera-idle events to a renderer that implements
        // OnCameraIdleListener, and that is how CustomClusterRenderer.onCameraIdle gets called.
        map.setOnCameraIdleListener(clusterManager);
        // This listener replaces the clusterManager listener set just above. It still forwards
        // each tap to clusterManager first, so cluster and item clicks keep working, and it also
        // opens profiles for the spread markers, which are the ones tagged with a ParseObject.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean consumed = clusterManager.onMarkerClick(marker);
                if (marker.getTag() instanceof ParseObject) {
                    Utils.gotoProfile(UserMapActivity.this, (ParseObject) marker.getTag());
                }
                return consumed;
            }
        });

        for (UserData m : users) {
            // Users already spread on the circle are not added again, and users without a location
            // are never added.
            if (clusterRenderer == null || !clusterRenderer.contains(m)) {
                if (m.location != null) {
                    UserClusterItem u = new UserClusterItem(this, m);
                    clusterManager.addItem(u);
                    loadIcon(u);
                }
            }
        }

        if (!isReload) {
            setDefaultBounds(true);
        }
    }

    void loadIcon(final UserClusterItem u) {
        // Glide fetches the picture as a 30 dp square, crops it to fit and then cuts it to a
        // circle. Only onResourceReady is handled, so a user whose picture does not load keeps the
        // default icon.
        Glide.with(this).load(u.userData.pictureURL).asBitmap().override(Utils.dpToPix(this, 30), Utils.dpToPix(this, 30)).centerCrop().transform(new CropCircleTransformation(Glide.get(this).getBitmapPool())).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // get any params we need
                // make new UserClusterItem
                UserClusterItem newItem = new UserClusterItem(UserMapActivity.this, u.userData);
                newItem.image = resource;
                newItem.icon = BitmapDescriptorFactory.fromBitmap(resource);
                // remove old item and add the new one
                clusterManager.removeItem(u);
                // if the old item is still spread, swap it for the new one and keep its marker.
                // otherwise, just add the new one to the manager.
                if (clusterRenderer.contains(u.userData)) {
                    // A spread user has no item in the manager, so the existing standalone marker
                    // is kept and given the new icon. The replacement item takes the old one's
                    // place in spreadItems so it can still be gathered back on zoom-out.
                    newItem.marker = u.marker;
                    if (newItem.marker != null) {
                        newItem.marker.setIcon(newItem.icon);
                    }
                    clusterRenderer.removeSpreadItem(u);
                    clusterRenderer.spreadItems.add(newItem);
                } else {
                    clusterManager.addItem(newItem);
                }
                // make sure the manager clusters it
                clusterManager.cluster();
            }
        });
    }

    /**
     * The now flag chooses an instant move over an animation.
     */
    void setDefaultBounds(boolean now) {
        if (users == null || users.isEmpty()) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng first = null;
        for (UserData u : users) {
            if (u.location != null) {
                builder.include(u.location);
                if (first == null) {
                    first = u.location;
                }
            }
        }
        if (first == null) {
            return;
        }
        // One user centres at zoom 12 on the first known location. More users fit
        // all known locations with 50 dp padding. Nothing moves if none of them has a location.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(first, 12);
        // The count includes users without a location, so two users with only one known location
        // still take the bounds path, and the bounds then cover that single point.
        if (users.size() > 1) {
            update = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPix(this, 50));
        }
        if (now) {
            map.moveCamera(update);
        }
        else {
            map.animateCamera(update);
        }
    }

    static LatLng getLatLng(Map<String, Object> coord) {
        // Expects Double values under "latitude" and "longitude", the form this file reads back
        // from Utils.deserializeParseGeoPoint.
        return new LatLng((Double) coord.get("latitude"), (Double) coord.get("longitude"));
    }
    static LatLng getLatLng(ParseGeoPoint coord) {
        if (coord == null) {
            return null;
        }
        return new LatLng(coord.getLatitude(), coord.getLongitude());
    }

    /**
     * Returns null until the map exists. Otherwise it returns the cached marker for the user's
     * objectId, or creates one at the user's location, tags it with the ParseObject, starts
     * loading its icon through MapUtils and caches it.
     */
    MapUtils.MarkerRef markerForUser(UserData user) {
        if (map == null) {
            return null;
        }
        else if (markers.get(user.parseObject.getObjectId()) != null) {
            return markers.get(user.parseObject.getObjectId());
        }
        else {
            MarkerOptions opts = new MarkerOptions().position(user.location);
            MapUtils.MarkerRef ref = new MapUtils.MarkerRef(map.addMarker(opts));
            ref.marker.setTag(user.parseObject);
            MapUtils.mapIconFromURL(this, user.pictureURL, ref);
            markers.put(user.parseObject.getObjectId(), ref);
            return ref;
        }
    }

    /**
     * location is null when the user had no location, and parseObject holds only a class name and
     * objectId when it comes from deserializeUsers.
     */
    static class UserData {
        public ParseObject parseObject;
        public LatLng location;
        public String pictureURL;
    }

    /**
     * icon and image are set only on the copy created after an avatar loads. marker is set only
     * while the item is spread on a circle.
     */
    static class UserClusterItem implements ClusterItem {
        UserData userData;
        Marker marker;
        BitmapDescriptor icon;
        Bitmap image;

        public UserClusterItem(Context context, UserData data) {
            super();
            userData = data;
        }


        @Override
        public LatLng getPosition() {
            return userData.location;
        }
    }

    /**
     * Holds the items currently spread out of their cluster, and draws each clustered item with
     * its avatar once the avatar exists.
     */
    public class CustomClusterRenderer extends DefaultClusterRenderer<UserClusterItem> implements GoogleMap.OnCameraIdleListener {
        List<UserClusterItem> spreadItems = new ArrayList<>();
        CameraPosition prevPos = null;

        private final Context context;

        public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<UserClusterItem> clusterManager) {
            super(context, map, clusterManager);
            this.context = context;
        }

        /**
         * Matches by objectId rather than by object identity, so a replacement item built in
         * loadIcon counts as the same user.
         */
        public boolean contains(final UserData item) {
            return Utils.contains(spreadItems, new Predicate<UserClusterItem>() {
                @Override
                public boolean apply(UserClusterItem clusterItem) {
                    return clusterItem.userData.parseObject.getObjectId().equals(item.parseObject.getObjectId());
                }
            });
        }

        public void removeSpreadItem(UserClusterItem item) {
            for (int i=0; i<spreadItems.size(); i++) {
                if (spreadItems.get(i).userData.parseObject.getObjectId().equals(item.userData.parseObject.getObjectId())) {
                    // Every entry with a matching objectId is removed. The i-- makes the loop
                    // recheck the element that shifted into index i.
                    spreadItems.remove(i);
                    i--;
                };
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(UserClusterItem item, MarkerOptions markerOptions) {
            // Without a loaded avatar the library's default marker icon is used.
            if (item.icon != null) {
                markerOptions.icon(item.icon);

            }
        }

        @Override
        public void onCameraIdle() {
            final CameraPosition cameraPosition = map.getCameraPosition();
            // On the first idle event the previous position equals the current one, so no zoom-out
            // is detected.
            if (prevPos == null) {
                prevPos = cameraPosition;
            }
            // on zoom out, gather spread items back into the clusters
            if (!spreadItems.isEmpty() && prevPos.zoom > cameraPosition.zoom) {
                for (UserClusterItem item: spreadItems) {
                    if (item.marker != null) {
                        item.marker.remove();
                    }

                    clusterManager.addItem(item);
                }
                spreadItems.clear();
                clusterManager.cluster();
            }
            // The position is saved after every idle event, so each zoom comparison is made
            // against the last camera position.
            prevPos = cameraPosition;
        }
    }
}
