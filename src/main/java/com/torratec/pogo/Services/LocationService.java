/*
 * Sends each location fix to the UpdateRideLocation cloud function, once for every ride id
 * registered through addObjectId. The three static lists live for the whole process and are shared
 * by callers of the static methods, the worker thread and the Parse callbacks, and all of them are
 * guarded by the objectIds lock. pendingCalls blocks a second update for a ride while one is still
 * in flight. A ride whose update fails is queued in ridesToRemove and dropped at the start of the
 * next fix.
 */
package com.torratec.pogo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocationService extends IntentService {

    private static List<String> objectIds = Collections.synchronizedList(new ArrayList<String>());
    private static List<String> ridesToRemove = new ArrayList<String>();
    private static List<String> pendingCalls = new ArrayList<String>();

    /**
     * Duplicates are ignored, so each ride id appears at most once.
     */
    public static void addObjectId(String objectId) {
        synchronized (objectIds) {
            if(!objectIds.contains(objectId))
                objectIds.add(objectId);
        }
    }

    /**
     * Returns true when no ride ids remain after the removal, which tells the caller that no rides
     * are being tracked.
     */
    public static boolean removeObjectId(String objectId) {
        synchronized (objectIds) {
            objectIds.remove(objectId);
            return objectIds.isEmpty();
        }
    }

    public LocationService() {
        super("LocationService");
    }

    public LocationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no location result are ignored.
        if (LocationResult.hasResult(intent)) {
            final Location loc = LocationResult.extractResult(intent).getLastLocation();
            synchronized (objectIds) {
                // Rides whose previous update failed are dropped before any new updates are sent.
                for (String badRide : ridesToRemove) {
                    objectIds.remove(badRide);
                }
                ridesToRemove.clear();

                // call update function for each objectId
                for (final String rideId : objectIds) {
                    // Skips a ride whose previous call has not answered yet; the callback removes
                    // it from pendingCalls when the answer arrives.
                    if (pendingCalls.contains(rideId))
                        continue;
                    pendingCalls.add(rideId);
                    Log.d("LocationService: ", "preupdate " + rideId);

                    ParseCloud.callFunctionInBackground("UpdateRideLocation", new HashMap<String, Object>() {{
                        put("objectId", rideId);
                        put("location", new HashMap<String, Object>() {{
                            put("latitude", loc.getLatitude());
                            put("longitude", loc.getLongitude());
                        }});
                    }}, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, ParseException e) {
                            synchronized (objectIds) {
                                pendingCalls.remove(rideId);
                                // A failed call removes the ride from tracking at the next
                                // location fix, while a successful one keeps it.
                                if (e != null)
                                    ridesToRemove.add(rideId);
                            }

                            Log.d("LocationService: ", (e == null) ? "Updated " + rideId : e.toString());
                        }
                    });
                }
            }
        }
    }
}
