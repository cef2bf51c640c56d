/*
 * Places ride markers on a GoogleMap, reads coordinates from Parse ride objects, fits the camera
 * to them and builds static map URLs. "from" is read as a ParseGeoPoint, while "to" and
 * "currentLocation" are maps with latitude and longitude keys. Markers are added at once with the
 * default icon and wrapped in a MarkerRef. Glide then loads a circular 30dp icon and sets it only
 * if the MarkerRef still holds a marker, so calling remove() before the load finishes leaves
 * nothing to update.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class MapUtils {

    static final float green_hue = 152;
    static final float orange_hue = 18;

    /**
     * A mutable holder shared with the icon callbacks. remove() clears the reference so a late
     * icon is dropped, and calling it twice does nothing more.
     */
    public static class MarkerRef {
        public Marker marker;

        public MarkerRef(Marker marker) {
            this.marker = marker;
        }

        public void remove() {
            if (this.marker != null) {
                marker.remove();
            }
            this.marker = null;
        }
    }

    /**
     * Returns null when the ride has no "to". When title is true, the marker gets a fixed title
     * and the ride's dropOffAddress as its snippet.
     */
    public static MarkerRef sharedDropoffMarker(Context context, GoogleMap map, ParseObject ride, boolean title) {
        LatLng to = getTo(ride);
        if (to == null) {
            return null;
        }

        Marker dropoff = map.addMarker(new MarkerOptions().position(to));

        if (title) {
            dropoff.setTitle("Shared Drop-off");
            dropoff.setSnippet(ride.getString("dropOffAddress"));
        }

        MarkerRef markerRef = new MarkerRef(dropoff);

        mapIconFromResource(context, R.drawable.shared_dropoff, markerRef);

        return markerRef;
    }

    public static MarkerRef sharedPickupMarker(Context context, GoogleMap map, ParseObject ride, boolean title) {
        LatLng from = getFrom(ride);
        if (from == null) {
            return null;
        }

        Marker pickup = map.addMarker(new MarkerOptions().position(from));

        if (title) {
            pickup.setTitle("Shared Pickup");
            pickup.setSnippet(ride.getString("pickupAddress"));
        }

        MarkerRef markerRef = new MarkerRef(pickup);

        mapIconFromResource(context, R.drawable.shared_pickup, markerRef);

        return markerRef;
    }

    public static MarkerRef markerAt(GoogleMap map, LatLng latLng) {
        return new MarkerRef(map.addMarker(new MarkerOptions().position(latLng)));
    }

    /**
     * Returns null when "from" is missing, before any conversion runs.
     */
    public static LatLng getFrom(ParseObject ride) {

        if (ride.getParseGeoPoint("from") == null) {
            return null;
        }

        return getLatLng(ride.getParseGeoPoint("from"));
    }

    public static LatLng getTo(ParseObject ride) {

        Map<String, Object> map = ride.getMap("to");

        if (map == null) {
            return null;
        }

        return getLatLng(ride.getMap("to"));
    }

    /**
     * The latitude and longitude entries must be Double values. A missing key or an Integer value
     * makes the cast throw.
     */
    public static LatLng getLatLng(Map<String, Object> latLngMap) {
        return new LatLng((double) latLngMap.get("latitude"), ((double) latLngMap.get("longitude")));
    }

    public static LatLng getLatLng(ParseGeoPoint geoPoint) {
        if (geoPoint == null) {
            return null;
        }

        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Fits the camera to the route plus the segments from Utils.getSegmentsFromRide, moving
     * instantly without animation.
     */
    public static void setDefaultBounds(GoogleMap map, ParseObject route, int padding) {
        List<ParseObject> routeList = new ArrayList<>();

        routeList.add(route);

        routeList.addAll(Utils.getSegmentsFromRide(route));

        setBoundsWithRides(map, routeList, padding, true);
    }

    /**
     * Counts every point it includes, and the count chooses the camera update. With 0 points the
     * method returns before build(), which would otherwise throw. With 1 point, a bounds of zero
     * size is replaced by centering at zoom 15. With 2 or more, the map fits the bounds with the
     * given padding.
     */
    public static void setBoundsWithRides(GoogleMap map, List<ParseObject> rides, int padding, boolean instantMove) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int locations = 0;

        for (ParseObject ride : rides) {
            if (ride.containsKey("currentLocation")) {
                locations++;
                builder.include(getLatLng(ride.getMap("currentLocation")));
            }

            if (ride.containsKey("to")) {
                locations++;
                builder.include(getLatLng(ride.getMap("to")));
            }

            // "from" is skipped for rides whose status is 2, even when it is present.
            if (ride.getInt("status") != 2 &&
                    ride.get("from") != null) {
                locations++;
                builder.include(getLatLng(ride.getParseGeoPoint("from")));
            }
        }

        if (locations == 0) {
            return;
        }

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

        if (locations == 1) {
            cu = CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), 15);
        }

        if (instantMove) {
            map.moveCamera(cu);
        } else {
            map.animateCamera(cu);
        }
    }

    /**
     * Does nothing for a null object and otherwise fetches it first if needed. A "Group" fetches
     * its theme and loads the theme's picture. An object without "picture" gets a bundled image,
     * chosen by whether its class is "Child". Any other object loads its picture URL with a
     * quarter-size thumbnail first, so setIcon may run twice.
     */
    public static void mapIconWithParseObject(Context context, ParseObject object, MarkerRef markerRef) {
        if (object == null) {
            return;
        }

        final Context final_context = context;
        final MarkerRef final_markerRef = markerRef;

        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (final_markerRef.marker != null) {
                    final_markerRef.marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                }
            }
        };

        // The class name and fields are read only after the object is fetched, if needed; a failed
        // fetch leaves the default icon.
        object.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null || object == null) {
                    return;
                }

                if (object.getClassName().equals("Group")) {

                    ParseObject theme = object.getParseObject("theme");
                    theme.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject fetchedTheme, ParseException e) {
                            if (e != null || fetchedTheme == null) {
                                return;
                            }
                            Glide.with(final_context)
                                    .load(fetchedTheme.getParseFile("picture").getUrl())
                                    .asBitmap()
                                    .override(Utils.dpToPix(final_context, 30), Utils.dpToPix(final_context, 30))
                                    .centerCrop()
                                    .transform(new CropCircleTransformation(Glide.get(final_context).getBitmapPool()))
                                    .into(target);
                        }
                    });
                } else if (object.getParseFile("picture") == null) {
                    Glide.with(final_context)
                            .load((object.getClassName().equals("Child") ? R.drawable.giraffe_kidsavatar : R.drawable.no_photo_blue))
                            .asBitmap()
                            .override(Utils.dpToPix(final_context, 30), Utils.dpToPix(final_context, 30))
                            .transform(new CropCircleTransformation(Glide.get(final_context).getBitmapPool()))
                            .into(target);
                } else {
                    Glide.with(final_context).load(object.getParseFile("picture").getUrl())
                            .asBitmap()
                            .thumbnail(0.25f)
                            .override(Utils.dpToPix(final_context, 30), Utils.dpToPix(final_context, 30))
                            .transform(new CropCircleTransformation(Glide.get(final_context).getBitmapPool()))
                            .into(target);
                }
            }
        });
    }

    /**
     * The same circular 30dp Glide pipeline, loading from a URL straight away with no fetch step.
     */
    public static void mapIconFromURL(Context context, String url, MarkerRef markerRef) {

        final Context final_context = context;
        final MarkerRef final_markerRef = markerRef;

        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (final_markerRef.marker != null) {
                    final_markerRef.marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                }
            }
        };

        Glide.with(final_context).load(url)
                .asBitmap()
                .override(Utils.dpToPix(final_context, 30), Utils.dpToPix(final_context, 30))
                .centerCrop()
                .transform(new CropCircleTransformation(Glide.get(final_context).getBitmapPool()))
                .into(target);
    }

    /**
     * The same pipeline for a drawable resource id. The shared pickup and drop-off markers use it.
     */
    public static void mapIconFromResource(Context context, int resource, MarkerRef markerRef) {
        final Context final_context = context;
        final MarkerRef final_markerRef = markerRef;


        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (final_markerRef.marker != null) {
                    final_markerRef.marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                }
            }
        };

        Glide.with(final_context).load(resource)
                .asBitmap()
                .override(Utils.dpToPix(final_context, 30), Utils.dpToPix(final_context, 30))
                .centerCrop()
                .transform(new CropCircleTransformation(Glide.get(final_context).getBitmapPool()))
                .into(target);
    }

    /**
     * Lays the view out as a 30dp square at the origin and draws it into a new ARGB_8888 bitmap of
     * that size. Content beyond the square is cut off.
     */
    public static BitmapDescriptor createMarkerIconFromView(Context context, View customMarkerLayout) {
        int markerWidth = Utils.dpToPix(context, 30);

        int markerHeight = markerWidth;

        customMarkerLayout.measure(markerWidth, markerHeight);

        customMarkerLayout.layout(0, 0, markerWidth, markerHeight);

        customMarkerLayout.buildDrawingCache();

        Bitmap returnedBitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);

        customMarkerLayout.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(returnedBitmap);
    }

    /**
     * Element 0 of the returned array is used as the center, falling back to element 1, and "" is
     * returned when both are null. Example: a center of 40.7,-74.0 yields mapsApiUrl +
     * "staticmap?center=40.7,-74.0&zoom=12&size=800x240&maptype=roadmap".
     */
    public static String createStaticMapURLforRoute(ParseObject route) {
        LatLng[] pickupAndDropoffFromRoute = Utils.getPickupAndDropoffFromRoute(route);

        if (pickupAndDropoffFromRoute[0] == null && pickupAndDropoffFromRoute[1] == null) {
            return "";
        }

        String mapURL = MyApplication.mapsApiUrl + "staticmap?center=";

        LatLng firstPoint;

        if (pickupAndDropoffFromRoute[0] != null) {
            firstPoint = pickupAndDropoffFromRoute[0];
        } else {
            firstPoint = pickupAndDropoffFromRoute[1];
        }

        mapURL += firstPoint.latitude + "," + firstPoint.longitude;

        mapURL += "&zoom=12";

        mapURL += "&size=800x240";

        mapURL += "&maptype=roadmap";

        return mapURL;
    }
}
