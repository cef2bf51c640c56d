// Stand-in for Google Play services location: the fused location API, played by the device's LocationManager.
// Updates go to the caller's PendingIntent with the LocationResult as an extra: first the last known location,
// then each location the LocationManager reports.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FusedLocationProviderApi {
    private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {}

    /** Throws SecurityException, as LocationManager does, without location permission. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        removeListener(locationManager, callbackIntent);

        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            deliver(context, callbackIntent, last);
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                deliver(context, callbackIntent, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only high accuracy maps to GPS; every other priority, even one asking for no power use,
        // gets active network updates.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // fastestInterval serves as the minimum time between updates, and no other interval of the
        // request is read.
        locationManager.requestLocationUpdates(provider, request.fastestInterval, 0, listener, Looper.getMainLooper());
        listeners.put(callbackIntent, listener);
        return done();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        removeListener((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE), callbackIntent);
        return done();
    }

    private void removeListener(LocationManager locationManager, PendingIntent callbackIntent) {
        LocationListener old = listeners.remove(callbackIntent);
        if (old != null) {
            locationManager.removeUpdates(old);
        }
    }

    private static void deliver(Context context, PendingIntent callbackIntent, Location location) {
        Intent fillIn = new Intent();
        fillIn.putExtra(LocationResult.EXTRA_KEY, new LocationResult(Collections.singletonList(location)));
        try {
            callbackIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.d("FusedLocation", "update target cancelled", e);
        }
    }

    /**
     * The status is always SUCCESS, whatever happened above, while Play services reports failures
     * through it.
     */
    private static PendingResult<Status> done() {
        return new PendingResult<>(new Callable<Status>() {
            @Override
            public Status call() {
                return Status.SUCCESS;
            }
        });
    }
}
