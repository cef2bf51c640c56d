package com.torratec.pogo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Services.RideBatchService;
import com.torratec.pogo.Utils.RideUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Starts Parse and holds the state screens share: the object cache behind the "cacheId" extras,
 * the last photo taken, pending ride parameters and a pending deep link.
 */
public class MyApplication extends Application {

    static MyApplication instance;

    public static PackageInfo packageInfo;

    /** Google's maps web-service base URL, a setting (R.string.google_maps_api_url). */
    public static String mapsApiUrl;

    /**
     * Set by BaseActivity.gotPhoto and read by the screen that asked for the photo. null means the
     * photo was cleared.
     */
    public static Bitmap cachedPhoto;

    static HashMap<String, ParseObject> objectCache = new HashMap<>();
    static HashMap<String, Object> rideParams;
    static String deeplinkObjectClass;
    static String deeplinkObjectId;
    static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mapsApiUrl = getString(R.string.google_maps_api_url);

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // Registers this device for push.
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    /**
     * Keeps the object under a new key and returns the key, so screens pass objects as a String
     * extra instead of parcelling them. A null object gives a null key.
     */
    public static String cacheParseObject(ParseObject object) {
        if (object == null) return null;
        String key = UUID.randomUUID().toString();
        objectCache.put(key, object);
        return key;
    }

    /**
     * null for a null or unknown key.
     */
    public static ParseObject getCachedParseObject(String key) {
        if (key == null) return null;
        return objectCache.get(key);
    }

    public static synchronized Tracker getDefaultTracker(Context context) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext())
                    .newTracker(context.getPackageName());
        }
        return tracker;
    }

    public static void logEvent(String event) {
        getDefaultTracker(instance).send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(event)
                .build());
    }

    public static void setRideParams(HashMap<String, Object> params) {
        rideParams = params;
    }

    public static HashMap<String, Object> getRideParams() {
        return rideParams;
    }

    /**
     * (null, null) clears the pending deep link.
     */
    public static void setDeeplinkParams(String objectClass, String objectId) {
        deeplinkObjectClass = objectClass;
        deeplinkObjectId = objectId;
    }

    /**
     * The deep-linked object, unfetched, or null when no deep link is pending. The screens it is
     * opened on fetch it themselves.
     */
    public static ParseObject getDeeplinkContent() {
        if (TextUtils.isEmpty(deeplinkObjectClass) || TextUtils.isEmpty(deeplinkObjectId)) return null;
        return ParseObject.createWithoutData(deeplinkObjectClass, deeplinkObjectId);
    }

    /**
     * Marks the current user's unread feed notifications read. Message notifications (type 33)
     * are left for the inbox.
     */
    public static void clearFeedNotifications() {
        markNotificationsRead(ParseQuery.getQuery("Notification")
                .whereEqualTo("user", ParseUser.getCurrentUser())
                .whereNotEqualTo("read", true)
                .whereNotEqualTo("type", 33));
    }

    /**
     * Marks the current user's unread message notifications (type 33) read.
     */
    public static void clearMessageNotifications() {
        markNotificationsRead(ParseQuery.getQuery("Notification")
                .whereEqualTo("user", ParseUser.getCurrentUser())
                .whereNotEqualTo("read", true)
                .whereEqualTo("type", 33));
    }

    static void markNotificationsRead(ParseQuery<ParseObject> query) {
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e != null || list == null || list.isEmpty()) return;
                for (ParseObject notification : list) {
                    notification.put("read", true);
                }
                ParseObject.saveAllInBackground(list);
            }
        });
    }

    /**
     * Saves the ride on the first date through RideUtils.saveRide. Once it is saved, the other
     * dates are handed to RideBatchService, which copies the ride onto each of them. batchPush
     * makes the first ride's invites announce the whole batch in one push.
     */
    public static void createRides(final ParseObject ride, List<ParseObject> segments, final Utils.LocalAndPogoContacts invites,
                                   final ArrayList<Date> dates, final String note, final boolean isOffer, boolean batchPush) {
        ride.put("date", dates.get(0));
        RideUtils.saveRide(instance, ride, segments, null, invites, note, isOffer, false, batchPush, new Utils.CompletionHandler() {
            @Override
            public void onComplete(Object response, Object error) {
                if (error != null || dates.size() < 2) return;

                ArrayList<HashMap<String, Object>> serializedInvites = new ArrayList<>();
                if (invites != null) {
                    serializedInvites.addAll(invites.getSerializedInvites());
                }
                Intent intent = new Intent(instance, RideBatchService.class);
                intent.putExtra("rideId", ride.getObjectId());
                intent.putExtra("invites", serializedInvites);
                intent.putExtra("dates", dates);
                intent.putExtra("rideMessage", note);
                intent.putExtra("isOffer", isOffer);
                instance.startService(intent);
            }
        });
    }
}
