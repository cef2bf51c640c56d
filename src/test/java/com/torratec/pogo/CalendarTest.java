/*
 * Drives the ride calendar features against the running backend. One test seeds a device calendar
 * event, imports it into SetupRideActivity and checks the saved Ride and its segment. The other
 * saves a ride and runs CalendarSyncService twice, then checks the device calendar holds a single
 * matching event. Calendars and events are written straight into the calendar content provider. UI
 * steps find shown labels in the topmost dialog or activity window through tap, top and find.
 * runSync builds and runs the recorded service start by hand.
 */
package com.torratec.pogo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.Rides.EditRideSegmentView;
import com.torratec.pogo.Services.AlarmReceiver;
import com.torratec.pogo.Services.CalendarSyncService;
import com.torratec.pogo.Utils.RideUtils;
import com.torratec.pogo.Utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTest {

    /** A calendar event imported with "Ride To" fills the new ride, its location picked becomes every rider's drop-off. */
    @Test
    public void importedEventFillsANewRide() throws Exception {
        // The friend signs in first and the test's own user signs in last, so the last one stays
        // current. The Ride query below filters on that last user as parent.
        ParseUser friend = signInComplete("Bea");
        ParseUser me = signInComplete("Ann");
        ParseObject child = ParseObject.create("Child");
        child.put("firstName", "Kim");
        child.put("lastName", "Tester");
        child.save();
        // The event starts tomorrow at 15:00 local time, so it is in the future. The date and
        // drop-off time shown on screen can then be computed from it exactly.
        Date start = tomorrowAt(15);
        long calendar = seedCalendar("Family");
        seedEvent(calendar, "Swim practice", "Brookhaven Swim Club", start);

        // A ride with Bea is scheduled from her profile.
        Host.start(new Intent(app, UserProfileActivity.class).putExtra("cacheId", MyApplication.cacheParseObject(friend)))
                .findViewById(R.id.btnRide).performClick();
        // awaitStarted waits up to 5 s and returns the intent that the profile's Ride button
        // launched. Starting that intent gives the SetupRideActivity under test.
        final SetupRideActivity activity = Host.start(Host.awaitStarted(5000));
        // The import button is pressed only once the content view has turned visible.
        assertTrue(Host.pump(() -> activity.contentView.getVisibility() == View.VISIBLE, 15000));
        activity.findViewById(R.id.btnImport).performClick();
        Host.pump(200);
        // The user allows reading the calendar.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // tap waits for the seeded calendar's name in the topmost window and clicks the row
        // holding it. The event titles are listed only after this choice.
        assertTrue(tap(activity, "Family", 10000));
        assertTrue(Host.pump(() -> find(top(activity), "Swim practice") != null, 10000));
        find(top(activity), "Ride To").performClick();
        // The event's location seeds the picker; the user picks the match.
        assertTrue(Host.pump(() -> find(top(activity), "Which location do you mean?") != null, 10000));
        assertTrue(tap(activity, "Brookhaven Swim Club", 10000));
        // The location picker has closed once the topmost window is the activity's own decor view
        // again, with no dialog still showing.
        assertTrue(Host.pump(() -> top(activity) == activity.getWindow().getDecorView(), 10000));

        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        // The date label is compared with friendlyDate of the date-only value. The drop-off line
        // is compared with friendlyTime of the full start.
        assertTrue(texts.toString(), texts.contains(Utils.friendlyDate(Utils.dateOnly(start))));
        assertTrue(texts.toString(), texts.contains("Drop-off Time: " + Utils.friendlyTime(start)));
        // The first child of segmentContainer is the editor for the only rider. Its drop-off
        // should now hold the picked event location.
        EditRideSegmentView rider = (EditRideSegmentView) activity.segmentContainer.getChildAt(0);
        assertTrue(rider.dropoff.address, rider.dropoff.address.contains("Brookhaven Swim Club"));

        // The rider's own pickup stays that rider's pickup, not the shared drop-off.
        rider.findViewById(R.id.btnPickup).performClick();
        assertTrue(Host.pump(() -> find(top(activity), "Pickup Location") != null, 10000));
        ((EditText) top(activity).findViewById(R.id.searchText)).setText("Brookhaven Public Library");
        // The search text was set on the searchText found inside the topmost window, the pickup
        // dialog, so the query goes to the pickup search and not to the screen behind it.
        assertTrue(tap(activity, "Brookhaven Public Library", 10000));
        assertTrue(Host.pump(() -> top(activity) == activity.getWindow().getDecorView(), 10000));
        assertTrue(rider.pickup.address.contains("Brookhaven Public Library"));
        assertTrue(rider.dropoff.address.contains("Brookhaven Swim Club"));

        activity.findViewById(R.id.btnDone).performClick();
        // type 0 with the current user as parent picks out the ride this screen saves. count and
        // getFirst rerun the query on every poll.
        final ParseQuery<ParseObject> rides = ParseQuery.getQuery("Ride").whereEqualTo("parent", me).whereEqualTo("type", 0);
        // The save is asynchronous, so the poll waits up to 15 s. It needs a Ride that exists and
        // carries a non-empty segments list.
        assertTrue(Host.pump(() -> rides.count() > 0 && rides.getFirst().has("segments") && !rides.getFirst().getList("segments").isEmpty(), 15000));
        ParseObject ride = rides.getFirst();
        assertEquals(Utils.dateOnly(start), ride.getDate("date"));
        assertEquals(start, ride.getDate("time"));
        assertTrue(ride.getString("dropOffAddress").contains("Brookhaven Swim Club"));
        // The entries of segments are pointers, so fetch loads the segment before its addresses
        // are read.
        ParseObject segment = ride.<ParseObject>getList("segments").get(0).fetch();
        assertTrue(segment.getString("pickupAddress").contains("Brookhaven Public Library"));
        assertTrue(segment.getString("dropOffAddress").contains("Brookhaven Swim Club"));
    }

    /** MainActivity (and the alarm) sync the user's upcoming rides into the local "Pogo Rides" calendar. */
    @Test
    public void syncKeepsOneEventPerUpcomingRide() throws Exception {
        // Only one user is signed in here, so the ride's only parent and its driver are the same
        // current user.
        signInComplete("Sam");
        ParseObject child = ParseObject.create("Child");
        child.put("firstName", "Lee");
        child.save();
        final Date time = tomorrowAt(8);
        final ParseObject ride = new ParseObject("Ride");
        ride.put("date", Utils.dateOnly(time));
        ride.put("time", time);
        ride.put("isPickup", true);
        ride.put("title", RideUtils.rideTitleForDate(time));
        ride.put("pickupAddress", "210 School Lane");
        ride.put("from", new ParseGeoPoint(40.1212, -75.2921));
        // copySegment builds the rider segment from the ride's fields. The child is attached
        // afterwards so the ride has a rider.
        ParseObject segment = Utils.copySegment(ride);
        segment.put("children", Collections.singletonList(child));
        // A one-element array lets the anonymous handler pass the response back to the poll on the
        // test thread.
        final Object[] saved = new Object[1];
        // Only the response is recorded, not the error. The poll below therefore waits for a
        // non-null response.
        RideUtils.saveRide(app, ride, new ArrayList<>(Collections.singletonList(segment)), null, null, null,
                true, true, false, new Utils.CompletionHandler() {
                    @Override
                    public void onComplete(Object response, Object error) {
                        saved[0] = response;
                    }
                });
        assertTrue(Host.pump(() -> saved[0] != null, 15000));
        // Both calendar permissions are granted after the save and before MainActivity starts. The
        // sync needs to read calendars and also to write events.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        // Starting MainActivity requests a sync, which runSync runs. The alarm receiver then
        // requests a second sync, run against the same calendar.
        start(MainActivity.class);
        runSync();
        // The alarm's run replaces the events.
        new AlarmReceiver().onReceive(app, new Intent());
        runSync();

        Cursor calendars = app.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.NAME + " = ?", new String[]{"Pogo Rides"}, null);
        // Exactly one calendar by this name shows the second sync reused the calendar and did not
        // create another.
        assertEquals(1, calendars.getCount());
        calendars.moveToFirst();
        Cursor events = app.getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART},
                Events.CALENDAR_ID + " = ?", new String[]{calendars.getString(0)}, null);
        // One event after two syncs shows the alarm's run replaced the first run's event instead
        // of adding a second.
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("Pogo Ride: (you are driving)", events.getString(0));
        assertEquals("Me\nParents: Sam\nPickup Location: 210 School Lane\nDrop-off Location: Multiple Locations",
                events.getString(1));
        assertEquals("210 School Lane", events.getString(2));
        // DTSTART is stored in epoch milliseconds, so it must equal the ride time's getTime()
        // exactly.
        assertEquals(time.getTime(), events.getLong(3));
    }

    /** Runs the CalendarSyncService the app last asked to start, as the system would, to its end. */
    private void runSync() {
        // getNextStartedService removes recorded starts in order. The loop drops starts of other
        // services until it reaches a CalendarSyncService start, or gets null when none is left.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(CalendarSyncService.class.getName()));
        assertTrue(intent != null);
        final ServiceController<CalendarSyncService> service = Robolectric.buildService(CalendarSyncService.class, intent);
        // create, then startCommand with flags 0 and start id 1, delivers a single start. The poll
        // then waits up to 20 s for the service to stop itself, which marks the sync as finished.
        service.create().startCommand(0, 1);
        assertTrue(Host.pump(() -> shadowOf(service.get()).isStoppedBySelf(), 20000));
        service.destroy();
    }

    /**
     * Example: called at any time of day with hour 8, it returns the next day at 08:00:00.000 in
     * the default time zone. Calendar.add rolls over month and year ends.
     */
    private static Date tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A calendar on the device, as the device's calendar app keeps it. */
    private long seedCalendar(String name) {
        // The account name and type make the row an account's calendar. VISIBLE is set to 1 so the
        // calendar is marked as shown.
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "ann@example.com");
        values.put(Calendars.ACCOUNT_TYPE, "com.example");
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.VISIBLE, 1);
        Uri uri = app.getContentResolver().insert(Calendars.CONTENT_URI, values);
        // insert returns the new row's URI, whose last path segment is its id. seedEvent needs
        // that id as CALENDAR_ID.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private void seedEvent(long calendar, String title, String location, Date start) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, title);
        values.put(Events.EVENT_LOCATION, location);
        values.put(Events.DTSTART, start.getTime());
        // The event lasts one hour, 3600000 ms past its start. It is given an end and a time zone
        // along with its start.
        values.put(Events.DTEND, start.getTime() + 3600000L);
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        app.getContentResolver().insert(Events.CONTENT_URI, values);
    }

    /** Pumps until a view showing the text is on screen, then clicks its nearest clickable ancestor. */
    private static boolean tap(final Activity activity, final String text, long millis) {
        // If the text does not appear in time, tap returns false without clicking, so callers
        // assert on the result.
        if (!Host.pump(() -> find(top(activity), text) != null, millis)) return false;
        // The matched label may have no click listener of its own. The loop climbs to the nearest
        // parent that has one, such as the list row holding the label.
        View view = find(top(activity), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view.performClick();
    }

    /** The topmost showing dialog's window, else the activity's. */
    private static View top(Activity activity) {
        // ShadowDialog keeps every dialog shown so far, dismissed ones included. The list is
        // scanned from its end, and the first dialog still showing wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /** A shown label (not an input) holding the text. */
    private static View find(View view, String text) {
        // A view that is not shown is skipped together with all its descendants, so text on hidden
        // screens or tabs cannot match.
        if (!view.isShown()) return null;
        // EditText extends TextView, so inputs are excluded explicitly; otherwise typed search
        // text would match before the result it should pick. The match uses contains, so a longer
        // label holding the text also counts.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // The search is depth-first in child order, and the first match found is returned.
        return null;
    }
}
