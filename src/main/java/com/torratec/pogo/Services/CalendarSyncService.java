/*
 * Rebuilds a local device calendar from the user's rides. onHandleIntent finds or creates the
 * calendar, deletes every event in it, then fetches up to 1000 rides, loads each one's full data
 * through the GetRideData cloud function and inserts one event per ride. getCalendarId and
 * createCalendar use the same account name and local account type, so a calendar created once is
 * found by later runs. contentValuesForRide turns a single ride into event columns, and the caller
 * adds the calendar id. A run needs a logged-in Parse user and calendar write permission, and the
 * lookup also needs read permission.
 */
package com.torratec.pogo.Services;

import android.Manifest.permission;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torratec.pogo.Utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarSyncService extends IntentService {

    String calendarId;
    /**
     * Used both when creating the calendar and when searching for it, so changing it makes an
     * existing calendar unfindable and a new one would be created.
     */
    static final String MY_ACCOUNT_NAME = "POGO_RIDES";

    public CalendarSyncService() {
        super("CalendarSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ParseUser.getCurrentUser() == null)
            return;

        if(ParseUser.getCurrentUser() != null &&
                ActivityCompat.checkSelfPermission(this, permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            //Get our rides calendar
            String calId = getCalendarId();
            //Create the calendar if it doesn't exist
            if(TextUtils.isEmpty(calId)) {
                // If creation fails, for example because missing read permission makes the
                // follow-up lookup return null, the run stops before any events are deleted.
                calId = createCalendar();
                if(TextUtils.isEmpty(calId))
                    return;
            }

            //Clear any events related to that calendar

            getContentResolver().delete(Events.CONTENT_URI, "calendar_id =? ", new String[]{calId + ""});

            //Get the rides
            try {
                // Events were cleared just above, so each run rebuilds the calendar from scratch;
                // setLimit(1000) caps how many rides can become events.
                List<ParseObject> rides = Utils.getRidesQuery(false).setLimit(1000).find();
                for (final ParseObject ride : rides) {
                    // Re-checked for each ride so that a logout during the sync stops further
                    // inserts, while events already inserted stay.
                    if(ParseUser.getCurrentUser() == null)
                        return;

                    Map<String, Object> params = new HashMap<String, Object>() {{
                        put("objectId", ride.getObjectId());
                    }};

                    // The query result is replaced by the full ride object returned under the
                    // "ride" key of the cloud function's result map.
                    HashMap<String, Object> dictionary = (HashMap) ParseCloud.callFunction("GetRideData", params);
                    ParseObject rideData = (ParseObject) dictionary.get("ride");
                    ContentValues values = contentValuesForRide(rideData);
                    // contentValuesForRide returns null only when no user is logged in, and in
                    // that case the ride is skipped.
                    if(values != null) {
                        values.put(Events.CALENDAR_ID, calId);
                        getContentResolver().insert(Events.CONTENT_URI, values);
                    }
                }
            } catch (ParseException e) {
                // A ParseException from the query or any cloud call ends the loop. Events inserted
                // so far remain, and the rest are missing until the next run.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the _ID of the first calendar owned by the POGO_RIDES local account, as a string. It
     * returns null when read permission is missing, the provider returns no cursor, or no row
     * matches.
     */
    String getCalendarId() {
        // Run query
        Cursor cur = null;
        ContentResolver cr = getContentResolver();
        Uri uri = Calendars.CONTENT_URI;
        String selection = Calendars.ACCOUNT_NAME + " = ? AND "
                + Calendars.ACCOUNT_TYPE + " = ? ";
        String[] selectionArgs = new String[] {MY_ACCOUNT_NAME,
                CalendarContract.ACCOUNT_TYPE_LOCAL};
        String[] projection = new String[] { Calendars._ID};
        String calName = null;

        if (ActivityCompat.checkSelfPermission(this, permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return null;

        cur = cr.query(uri, projection, selection, selectionArgs, null);
        if(cur == null)
            return null;

        // Use the first returned record
        if (cur.moveToFirst()) {
            // Get the field values
            calName = cur.getLong(0) + "";
        }
        // Closed whether or not a row was found; the early returns above happen before any cursor
        // exists.
        cur.close();

        return calName;
    }

    /**
     * Inserts a calendar row for the local account and then re-queries to learn its id. The result
     * therefore comes from getCalendarId and is null if the insert had no effect or read
     * permission is missing.
     */
    String createCalendar() {
        ContentValues calContentVals = new ContentValues();
        calContentVals.put(Calendars.ACCOUNT_NAME, MY_ACCOUNT_NAME);
        calContentVals.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calContentVals.put(Calendars.NAME, "Pogo Rides");
        calContentVals.put(Calendars.CALENDAR_DISPLAY_NAME, "Pogo Rides");
        calContentVals.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calContentVals.put(Calendars.OWNER_ACCOUNT, "dummy@calendar.example");
        calContentVals.put(Calendars.CALENDAR_TIME_ZONE, java.util.TimeZone.getDefault().getID());
        calContentVals.put(Calendars.SYNC_EVENTS, 1);

        Uri calUri = CalendarContract.Calendars.CONTENT_URI;
        // The provider lets only sync adapters insert calendar rows, so the URI carries
        // CALLER_IS_SYNCADAPTER=true together with the account name and type that this flag
        // requires.
        calUri = calUri.buildUpon()
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, MY_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .build();

        // The returned row URI is ignored; the id comes from the lookup below.
        getContentResolver().insert(calUri, calContentVals);

        return getCalendarId();
    }

    /**
     * Builds event columns for one fully loaded ride and leaves CALENDAR_ID to the caller. It
     * returns null when no user is logged in.
     */
    ContentValues contentValuesForRide(ParseObject ride) {
        if(ParseUser.getCurrentUser() == null)
            return null;

        // A missing address is shown as "Multiple Locations" in both the description and the event
        // location.
        String thePickup = (ride.getString("pickupAddress") != null) ? ride.getString("pickupAddress") : "Multiple Locations";
        String theDestination = (ride.getString("dropOffAddress") != null) ? ride.getString("dropOffAddress") : "Multiple Locations";

        Date start = Utils.combineDateAndTime(ride.getDate("date"), ride.getDate("time"));
        Date end = Utils.dateAddHours(start, 1);

        // The ride time marks the start of a pickup event but the end of any other ride. For a
        // non-pickup, the bounds are shifted back so the event ends at the ride time and begins at
        // dateAddHours(start, -1).
        if(!ride.getBoolean("isPickup")) {
            end = start;
            start = Utils.dateAddHours(start, -1);
        }

        // The driver text covers three cases: "Me" when the driver is the current user, the
        // driver's full name when one is set, and otherwise "Driver: Unassigned". The title below
        // uses the same three cases.
        boolean isAssignedToMe = Utils.isMe(ride.getParseObject("driver"));

        String details = "";
        details +=  (isAssignedToMe) ? "" + "Me" :
                ((ride.get("driver") != null) ?  "" + Utils.fullName(ride.getParseObject("driver"))
                        : "Driver: Unassigned");
        // An empty parents string is shown as "None".
        String parents = Utils.joinNames(Utils.getAllParents(ride));
        details += "\nParents: " + (TextUtils.isEmpty(parents) ? "None" : parents);
        details += "\nPickup Location: " + thePickup;
        details += "\nDrop-off Location: " + theDestination;

        ContentValues values = new ContentValues();

        values.put(Events.DTSTART, start.getTime());
        values.put(Events.DTEND, end.getTime());

        // Without a time the ride becomes an all-day event, but DTSTART and DTEND are still filled
        // from the combined date.
        if(ride.getDate("time") == null)
            values.put(Events.ALL_DAY, 1); // 0 for false, 1 for true

        values.put(Events.TITLE, "Pogo Ride: " + ((isAssignedToMe) ? "(you are driving)" :
                ((ride.get("driver") != null) ?  "(" + Utils.fullName(ride.getParseObject("driver")) + " is driving)"
                        : "(no driver)")));

        // Non-pickup rides are placed at the drop-off address and pickups at the pickup address.
        String eventLocation = (!ride.getBoolean("isPickup")) ? theDestination : thePickup;

        values.put(Events.EVENT_LOCATION, eventLocation);
        values.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        values.put(Events.DESCRIPTION, details);

        values.put(Events.GUESTS_CAN_MODIFY, 0);
        return values;
    }
}
