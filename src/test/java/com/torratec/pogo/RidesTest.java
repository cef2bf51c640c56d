/*
 * Robolectric tests that drive the ride screens through their real views and dialog fragments,
 * then check what the backend holds by using Parse queries and cloud functions. Before each test,
 * a driver and then a parent sign in, and the parent saves a child. The two session tokens let a
 * test switch the current user with ParseUser.become without signing in again. Shared helpers do
 * four jobs: build a ride with one seat and an invite, open the ride details, and wait for
 * dialogs, alerts or started services by polling with Host.pump. Robolectric does not run started
 * services, so tests take the start intent and run the service themselves.
 */
package com.torratec.pogo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.timessquare.CalendarPickerView;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.EditRideSegmentView;
import com.torratec.pogo.Controls.TimePicker;
import com.torratec.pogo.Services.LocationService;
import com.torratec.pogo.Services.RideBatchService;
import com.torratec.pogo.Utils.MapUtils;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.CreateMessageDialog;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.OfferRideDialog;
import com.torratec.pogo.views.Dialogs.RideMapDialog;
import com.torratec.pogo.views.Dialogs.SelectContactsDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Schedule a ride, the Rides tab, ride details, edit, manage riders, run a ride. */
public class RidesTest extends AppTest {

    /**
     * The driver user: invited to every ride the helper builds, and whose id keys the map marker
     * and is matched against the saved ride's driver.
     */
    ParseUser driver;
    /**
     * Session tokens taken right after each sign-in, so a test can switch the current user back
     * and forth with ParseUser.become.
     */
    String driverToken, parentToken;
    /**
     * The parent's child, placed as the only child in every seat row the ride helper writes.
     */
    ParseObject kid;

    /** A driver (Dan), then a parent (Pam) with a child (Kim) saved as AddEditChildActivity does; Pam stays signed in. */
    @Before
    public void family() throws Exception {
        // Clears ride params first, so params set by an earlier test (such as the invites in the
        // scheduling test) do not prefill the forms.
        MyApplication.setRideParams(null);
        driver = signInComplete("Dan");
        driverToken = driver.getSessionToken();
        // The parent signs in last, so the parent is the current user when each test starts, and
        // the child below is saved in that session.
        parentToken = signInComplete("Pam").getSessionToken();
        kid = child("Kim");
    }

    /**
     * Schedules one request over two dates from the form, then checks that the batch service
     * writes two rides, each with its own seat row rather than one shared seat.
     */
    @Test
    public void scheduleRideOnTwoDatesMakesTwoRidesEachWithItsOwnRiders() throws Exception {
        // As the "Ride" button on Dan's profile does: Dan goes in the ride params and the form opens.
        MyApplication.setRideParams(new HashMap<String, Object>() {{
            // With the driver as the only invite, each created ride should carry exactly one
            // invite, which the loop at the end checks.
            put("invites", new ArrayList<ParseObject>(Arrays.asList(driver)));
        }});
        SetupRideActivity a = start(SetupRideActivity.class);
        // Waits for the form to show and for at least one segment row to be built, because segment
        // 0 is read below; the pump's result is not asserted.
        Host.pump(() -> a.contentView.getVisibility() == View.VISIBLE && a.segmentContainer.getChildCount() > 0, 10000);
        a.inputName.setText("Soccer practice");
        a.inputNote.setText("Bring water");

        a.btnDate.performClick();
        com.torratec.pogo.Controls.DatePickerDialog dates = shown(a, com.torratec.pogo.Controls.DatePickerDialog.class);
        CalendarPickerView calendar = (CalendarPickerView) dates.getView().findViewById(R.id.calendarView);
        // day(1) and day(2) are tomorrow and the day after, both at 8:00. Two selected dates give
        // the "Multiple Dates" label asserted below.
        calendar.selectDate(day(1));
        calendar.selectDate(day(2));
        ((NavigationBar) dates.getView().findViewById(R.id.navBar)).btnRight.performClick();
        // The first pick is tomorrow at 8:00 with drop-off tapped. The second pick changes the
        // hour to 15 without tapping drop-off, and the label still reads "Drop-off Time: 3:00 PM".
        pickTime(a, a.btnTime, day(1), true);
        // Changing only the time again keeps it a drop-off time.
        pickTime(a, a.btnTime, at(day(1), 15), false);
        assertEquals("Drop-off Time: 3:00 PM", a.btnTime.getText());
        assertEquals("Multiple Dates", a.btnDate.getText());

        // Index 0 of the container is the child's row. Its toggle is clicked before the pickup and
        // drop-off places are chosen, and the saved seat later holds this child.
        EditRideSegmentView segment = (EditRideSegmentView) a.segmentContainer.getChildAt(0);
        segment.findViewById(R.id.btnToggle).performClick();
        pickLocation(a, segment.findViewById(R.id.btnPickup), "Willow Park");
        pickLocation(a, segment.findViewById(R.id.btnDropoff), "Brookhaven Elementary School");
        ((EditText) segment.findViewById(R.id.inputNote)).setText("Allergic to nuts");

        // A one-element array lets the anonymous receiver set a flag that the pump lambda can
        // read, because captured locals must be effectively final.
        boolean[] batchDone = {false};
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batchDone[0] = true;
            }
        };
        // Registered before Done is tapped, so the service's rides-created broadcast cannot arrive
        // before anyone is listening.
        LocalBroadcastManager.getInstance(app).registerReceiver(done, new IntentFilter(RideBatchService.ACTION_RIDES_CREATED));
        a.findViewById(R.id.btnDone).performClick();
        // The success text is checked straight after the click, before any ride exists; the rides
        // are created later, in the service.
        assertTrue(Host.texts(Host.screen(a)).contains("Success!"));
        // The system runs the started service.
        Intent service = awaitService(RideBatchService.class);
        // Takes the start intent and runs the service through create and one start command (flags
        // 0, start id 1), as the system would.
        Robolectric.buildService(RideBatchService.class, service).create().startCommand(0, 1);
        // Allows up to 30 s, because the service saves both rides and their seats through the
        // backend before it broadcasts.
        assertTrue(Host.pump(() -> batchDone[0], 30000));

        // Filtering on type 0 keeps only ride rows and leaves out the type-1 seat rows stored in
        // the same Ride class. Sorting by ascending date puts the day(1) ride first.
        List<ParseObject> rides = ParseQuery.getQuery("Ride").whereEqualTo("parent", ParseUser.getCurrentUser())
                .whereEqualTo("type", 0).include("segments").orderByAscending("date").find();
        assertEquals(2, rides.size());
        // Different seat object ids show that each date got its own copy of the rider segment.
        assertNotEquals(segments(rides.get(0)).get(0).getObjectId(), segments(rides.get(1)).get(0).getObjectId());
        for (int i = 0; i < 2; i++) {
            ParseObject ride = rides.get(i), seat = segments(ride).get(0);
            // i + 1 pairs rides.get(0) with day(1) and rides.get(1) with day(2). Only the date
            // part is compared.
            assertEquals(Utils.dateOnly(day(i + 1)), Utils.dateOnly(ride.getDate("date")));
            assertEquals("Soccer practice", ride.getString("title"));
            // isPickup is false because drop-off was chosen in the time picker.
            assertFalse(ride.getBoolean("isPickup"));
            assertEquals(1, segments(ride).size());
            assertEquals(kid.getObjectId(), seat.<ParseObject>getList("children").get(0).getObjectId());
            assertEquals(ride.getObjectId(), seat.getParseObject("ride").getObjectId());
            assertEquals("Willow Park", seat.getString("pickupAddress"));
            assertEquals("Allergic to nuts", seat.getString("notes"));
            // Exactly one Message row must point at each ride through its "to" field.
            assertEquals(1, ParseQuery.getQuery("Message").whereEqualTo("to", ride).count());
            assertEquals(1, ride.getList("invites").size());
        }
    }

    /**
     * One ride tomorrow stays upcoming. The driver takes the other through offer, start and end,
     * so it should show only under History.
     */
    @Test
    public void ridesTabListsUpcomingAndHistoryAndOpensARide() throws Exception {
        ParseObject upcoming = ride("School run", day(1));
        ParseObject done = ride("Swim meet", day(2));
        ParseUser.become(driverToken);
        // The three cloud calls run in this order as the driver, who is invited by the ride
        // helper. The parent's session is then restored, so the main screen opens as the parent.
        for (String step : new String[]{"OfferRide", "StartRide", "EndRide"}) call(step, done);
        ParseUser.become(parentToken);

        MainActivity a = start(MainActivity.class);
        a.findViewById(R.id.btnSchedule).performClick();
        assertTrue(Host.pump(() -> Host.texts(Host.screen(a)).contains("School run"), 15000));
        // The finished ride must not be listed among the upcoming rides.
        assertFalse(Host.texts(Host.screen(a)).contains("Swim meet"));
        tap(Host.screen(a), "School run");
        // The details screen receives the ride as a cache key extra, not as an object id, so the
        // object is looked up in MyApplication's cache.
        Intent details = Host.awaitStarted(5000);
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(upcoming.getObjectId(), MyApplication.getCachedParseObject(details.getStringExtra("cacheId")).getObjectId());

        // Switching to the History tab loads the finished ride, which can take a while, so the
        // test polls for it.
        tap(Host.screen(a), "History");
        assertTrue(Host.pump(() -> Host.texts(Host.screen(a)).contains("Swim meet"), 15000));
    }

    /**
     * Runs the driver's side of one ride from invite to stepping down. Each step waits for the
     * screen to change and, where data is saved, re-reads the ride from the backend.
     */
    @Test
    public void driverInvitesOffersFromThePromptApprovesMarksFullPostsAndStepsDown() throws Exception {
        ParseObject ride = ride("School run", day(1));
        // Ann is Dan's contact.
        signInComplete("Ann");
        // The request is sent as the user who just signed in. The driver then accepts the type-2
        // notification addressed to him, which makes that user a contact the invite picker can
        // list.
        ParseCloud.callFunction("RequestConnection", new HashMap<String, Object>() {{ put("objectId", driver.getObjectId()); }});
        ParseUser.become(driverToken);
        call("AcceptConnectionRequest", ParseQuery.getQuery("Notification").whereEqualTo("user", driver).whereEqualTo("type", 2).getFirst());
        RideDetailsActivity a = details(ride);
        // The ride helper sets the time to day(1) at 8:00 with isPickup true, which shows as
        // "Pickup 8:00 AM".
        assertTrue(Host.texts(Host.screen(a)).containsAll(Arrays.asList("School run", "Pickup 8:00 AM")));
        // Invite more: Ann (the user lets the app read contacts).
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        a.btnInvite.performClick();
        SelectContactsDialog invite = shown(a, SelectContactsDialog.class);
        // tap returns false while no shown, clickable row holds the name. The pump retries it
        // until the contact list has loaded and the tap lands.
        assertTrue(Host.pump(() -> tap(invite.getView(), "Ann Tester"), 10000));
        ((NavigationBar) invite.getView().findViewById(R.id.navBar)).btnRight.performClick();
        assertTrue(Host.pump(() -> Host.texts(a.inviteList).contains("Ann Tester"), 10000));
        // The drive prompt shows; Yes offers to drive and the pending rider waits for approval.
        assertEquals(View.VISIBLE, a.actionPager.getVisibility());
        // The prompt page may be built after the pager becomes visible, so the test waits for its
        // Yes button before clicking.
        Host.pump(() -> a.actionPager.findViewById(R.id.btnYes) != null, 5000);
        a.actionPager.findViewById(R.id.btnYes).performClick();
        OfferRideDialog offer = shown(a, OfferRideDialog.class);
        assertTrue(Host.texts(offer.getView()).contains("Kim Tester"));
        // btn2 in the driver's rider-management row is tapped; afterwards the saved seat's status
        // reads 1 and the ride's driver is set.
        offer.getView().findViewById(R.id.riderManagementDriver).findViewById(R.id.btn2).performClick();
        // Waits for the offer dialog to close and the mark-full button to show. The wait is not
        // asserted; the backend checks below catch a save that did not happen.
        Host.pump(() -> !offer.isAdded() && a.btnMarkRideFull.isShown(), 10000);
        ParseObject saved = load(ride);
        // load queries the backend again, so these checks see saved data, not the local object.
        assertEquals(driver.getObjectId(), saved.getParseObject("driver").getObjectId());
        assertEquals(1, segments(saved).get(0).getInt("status"));

        a.btnMarkRideFull.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // contentEquals compares against whatever CharSequence the button holds. The label flips
        // once the ride is saved as full.
        assertTrue(Host.pump(() -> "Reopen Ride".contentEquals(a.btnMarkRideFull.getText()), 10000));
        assertTrue(load(ride).getBoolean("full"));

        a.btnAddMessage.performClick();
        CreateMessageDialog message = shown(a, CreateMessageDialog.class);
        ((EditText) message.getView().findViewById(R.id.inputMessage)).setText("Running 5 minutes late");
        ((NavigationBar) message.getView().findViewById(R.id.navBar)).btnRight.performClick();
        // The message views' texts are joined into one string, so a substring match still succeeds
        // when the message is shown inside a longer line.
        assertTrue(Host.pump(() -> Host.texts(a.messagesLayout).toString().contains("Running 5 minutes late"), 10000));

        a.btnRemoveDriver.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The offer button showing again means the driver has stepped down; the saved ride then
        // has no driver.
        assertTrue(Host.pump(() -> a.btnOfferDrive.isShown(), 10000));
        assertEquals(null, load(ride).getParseObject("driver"));
    }

    /**
     * Recreating the activity, as a rotation does, must bring back the offer dialog still listing
     * the rider.
     */
    @Test
    public void offerRideDialogKeepsItsRidersWhenRecreated() throws Exception {
        ParseObject ride = ride("School run", day(1));
        ParseUser.become(driverToken);
        // The activity is built here rather than through details(), so the ActivityController is
        // kept for recreate.
        Intent intent = new Intent(app, RideDetailsActivity.class).putExtra("cacheId", MyApplication.cacheParseObject(ride));
        ActivityController<RideDetailsActivity> controller = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup();
        RideDetailsActivity a = controller.get();
        // Waits for the Yes button and for dlgCnt to reach 0 before tapping, so the offer dialog
        // opens on a loaded screen.
        assertTrue(Host.pump(() -> a.actionPager.findViewById(R.id.btnYes) != null && a.dlgCnt == 0, 15000));
        a.actionPager.findViewById(R.id.btnYes).performClick();
        shown(a, OfferRideDialog.class);
        // As on rotation, the dialog comes back still listing the rider to offer.
        RideDetailsActivity again = controller.recreate().get();
        assertTrue(Host.texts(shown(again, OfferRideDialog.class).getView()).contains("Kim Tester"));
    }

    @Test
    public void organiserEditsTitleDateAndDropOffTimeThenCancels() throws Exception {
        ParseObject ride = ride("School run", day(1));
        RideDetailsActivity d = details(ride);
        d.navBar.btnRight.performClick();
        ((AlertDialog) alert()).getListView().performItemClick(null, 0, 0);
        EditRideActivity e = Host.start(Host.awaitStarted(5000));
        // The edit screen fills its fields after loading the ride, so the test waits for the old
        // title before overwriting it.
        Host.pump(() -> "School run".contentEquals(e.inputTitle.getText()), 10000);
        e.inputTitle.setText("Swim meet");
        e.btnDate.performClick();
        com.torratec.pogo.Controls.DatePickerDialog date = shown(e, com.torratec.pogo.Controls.DatePickerDialog.class);
        ((CalendarPickerView) date.getView().findViewById(R.id.calendarView)).selectDate(day(3));
        ((NavigationBar) date.getView().findViewById(R.id.navBar)).btnRight.performClick();
        // day(3) at 15:00 with drop-off tapped. The second pick at 16:00 leaves drop-off in place,
        // so the label starts with "Drop-off Time: 4:00".
        pickTime(e, e.btnTime, at(day(3), 15), true);
        // Changing only the time again keeps it a drop-off time.
        pickTime(e, e.btnTime, at(day(3), 16), false);
        assertTrue(e.btnTime.getText().startsWith("Drop-off Time: 4:00"));
        e.findViewById(R.id.btnSave).performClick();
        // Saving ends by finishing the activity, so isFinishing marks the save as done.
        assertTrue(Host.pump(e::isFinishing, 10000));

        ParseObject saved = load(ride);
        assertEquals("Swim meet", saved.getString("title"));
        assertEquals(Utils.dateOnly(day(3)), Utils.dateOnly(saved.getDate("date")));
        assertFalse(saved.getBoolean("isPickup"));
        // The seat row's date must move to day(3) along with the ride's date.
        assertEquals(Utils.dateOnly(day(3)), Utils.dateOnly(segments(saved).get(0).getDate("date")));

        d.navBar.btnRight.performClick();
        ((AlertDialog) alert()).getListView().performItemClick(null, 1, 1);
        // Cancelling finishes the details screen, and the ride's status then reads 4.
        assertTrue(Host.pump(d::isFinishing, 10000));
        assertEquals(4, load(ride).getInt("status"));
    }

    @Test
    public void manageRidersShowsEachRiderOnceAfterAddChildAndSwapsRiders() throws Exception {
        // A second child is saved before the ride, so the manage-riders screen lists two rider
        // rows: the seated child and this one.
        ParseObject max = child("Max");
        ParseObject ride = ride("School run", day(1));
        Intent intent = new Intent(app, ManageRidersActivity.class).putExtra("rideId", ride.getObjectId());
        ActivityController<ManageRidersActivity> controller = Robolectric.buildActivity(ManageRidersActivity.class, intent).setup();
        ManageRidersActivity a = controller.get();
        // Two rider rows once the screen has loaded.
        assertTrue(Host.pump(() -> riderViews(a).size() == 2, 10000));
        // Out to "Add child" and back.
        a.findViewById(R.id.btnAddChild).performClick();
        assertEquals(AddEditChildActivity.class.getName(), Host.awaitStarted(5000).getComponent().getClassName());
        // Runs the full lifecycle of leaving for the add-child screen and coming back. The reload
        // on return must not add a second copy of each row.
        controller.pause().stop().restart().start().resume();
        Host.pump(() -> a.dlgCnt == 0, 10000);
        assertEquals(2, riderViews(a).size());

        EditRideSegmentView kim = riderViews(a).get(0), maxView = riderViews(a).get(1);
        // Toggling both rows takes the first child out and puts the second child in with new
        // places. After saving, one seat remains, and it holds the second child.
        kim.findViewById(R.id.btnToggle).performClick();
        maxView.findViewById(R.id.btnToggle).performClick();
        pickLocation(a, maxView.findViewById(R.id.btnPickup), "Willow Park");
        pickLocation(a, maxView.findViewById(R.id.btnDropoff), "Brookhaven Elementary School");
        ((NavigationBar) a.findViewById(R.id.navBar)).btnRight.performClick();
        assertTrue(Host.pump(a::isFinishing, 10000));

        List<ParseObject> seats = segments(load(ride));
        assertEquals(1, seats.size());
        assertEquals(max.getObjectId(), seats.get(0).<ParseObject>getList("children").get(0).getObjectId());
    }

    @Test
    public void driverRunsTheRideWithLiveLocationPickupsAndDropOffs() throws Exception {
        ParseObject ride = ride("School run", day(1));
        ParseUser.become(driverToken);
        // The offer is made on the seat row, not on the ride itself.
        call("OfferRide", segments(load(ride)).get(0));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix close to the pickup place, stamped with the current time, served as the last
        // known location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.1230);
        here.setLongitude(-75.2850);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        RideDetailsActivity a = details(ride);
        Host.pump(() -> a.btnStartRide.isShown(), 10000);
        a.btnStartRide.performClick();
        // Confirms the start prompt, which appears because the ride is scheduled for tomorrow.
        answer(DialogInterface.BUTTON_POSITIVE); // "Start Ride?" (it is early)
        RideMapDialog map = shown(a, RideMapDialog.class);
        // The device reports its location to LocationService, which the system runs.
        Robolectric.buildService(LocationService.class, awaitService(LocationService.class)).create().startCommand(0, 1);
        assertTrue(Host.pump(() -> load(ride).getMap("currentLocation") != null, 15000));
        // Once a location has been reported, the ride's status reads 2.
        assertEquals(2, load(ride).getInt("status"));
        // The map polls the ride and puts the driver at the reported location.
        assertTrue(Host.pump(() -> driverMarker(map) != null && driverMarker(map).getPosition().latitude == 40.1230, 15000));

        Button pickup = (Button) map.getView().findViewById(R.id.btnPickup);
        Button dropoff = (Button) map.getView().findViewById(R.id.btnDropoff);
        Button complete = (Button) map.getView().findViewById(R.id.btnCompleteRide);
        Host.pump(pickup::isShown, 10000);
        // The pickup button names the child by first name.
        assertEquals("Confirm Pickup for Kim", pickup.getText().toString());
        pickup.performClick();
        // After pickup, the drop-off button shows and the map names the drop-off place.
        assertTrue(Host.pump(dropoff::isShown, 10000));
        assertTrue(Host.pump(() -> Host.texts(map.getView()).contains("drop-off @ Brookhaven Elementary School"), 10000));
        dropoff.performClick();
        assertTrue(Host.pump(complete::isShown, 10000));
        // The seat's status reads 3 after drop-off, before the ride is completed.
        assertEquals(3, segments(load(ride)).get(0).getInt("status"));
        complete.performClick();
        // Completing sets the ride's own status to 3.
        assertTrue(Host.pump(() -> load(ride).getInt("status") == 3, 10000));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Pam's ride for Kim (pickup at 8:00), saved as SetupRideActivity saves it, with Dan invited. */
    ParseObject ride(String title, Date date) throws Exception {
        // The ride row gets no type here, and its date and time are the same instant. isPickup
        // true is what shows as "Pickup 8:00 AM".
        ParseObject ride = new ParseObject("Ride");
        ride.put("title", title);
        ride.put("date", date);
        ride.put("time", date);
        ride.put("isPickup", true);
        // Saved first, so the seat can point to it and InviteToRide gets its object id.
        ride.save();
        // The seat is a second row in the Ride class with type 1, linked back through its "ride"
        // pointer and holding the fixture child.
        ParseObject seat = new ParseObject("Ride");
        seat.put("type", 1);
        seat.put("children", Arrays.asList(kid));
        // Unsaved Place objects are wrapped in Utils.Location and stored on the seat by Utils' own
        // setters.
        Utils.setSegmentPickup(seat, new Utils.Location(place("Willow Park", 40.1249, -75.2801)));
        Utils.setSegmentDropoff(seat, new Utils.Location(place("Brookhaven Elementary School", 40.1212, -75.2921)));
        seat.put("ride", ride);
        seat.put("date", date);
        seat.put("time", date);
        seat.save();
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectId", ride.getObjectId());
        // Each connection is a map of className and objectId; "_User" marks the invitee as a user.
        params.put("connections", Arrays.asList(new HashMap<String, Object>() {{
            put("className", "_User");
            put("objectId", driver.getObjectId());
        }}));
        // Runs as the current user, which is the parent in every test that calls this helper.
        ParseCloud.callFunction("InviteToRide", params);
        return ride;
    }

        /** A place for a rider's pickup or drop-off (not among anyone's recent places). */
    static ParseObject place(String name, double latitude, double longitude) {
        ParseObject place = new ParseObject("Place");
        place.put("name", name);
        place.put("address", name);
        place.put("location", new ParseGeoPoint(latitude, longitude));
        return place;
    }

    /**
     * Passes only the object id to the named cloud function, as the current user; the function's
     * result is ignored.
     */
    static void call(String function, ParseObject object) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectId", object.getObjectId());
        ParseCloud.callFunction(function, params);
    }

    /** The ride as the backend holds it, with its segments. */
    static ParseObject load(ParseObject ride) throws Exception {
        // Fetches by id each time. include("segments") brings the seat rows in the same query so
        // that segments() can read them.
        return ParseQuery.getQuery("Ride").include("segments").get(ride.getObjectId());
    }

    /** Opens the ride as a ride card does and waits for its details. */
    static RideDetailsActivity details(ParseObject ride) {
        // Hands the ride over through MyApplication's cache and puts the key in the extra, which
        // is what the details screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideDetailsActivity.class)
                .putExtra("cacheId", MyApplication.cacheParseObject(ride));
        RideDetailsActivity a = Host.start(intent);
        // Asserted, so a ride whose details never load fails here rather than at a later click.
        assertTrue(Host.pump(() -> a.findViewById(R.id.contentView).getVisibility() == View.VISIBLE && a.dlgCnt == 0, 15000));
        return a;
    }

    /**
     * Keeps only EditRideSegmentView children and skips any other views in the container, so index
     * 0 and index 1 are rider rows.
     */
    static List<EditRideSegmentView> riderViews(ManageRidersActivity a) {
        List<EditRideSegmentView> views = new ArrayList<>();
        for (int i = 0; i < a.segmentContainer.getChildCount(); i++) {
            if (a.segmentContainer.getChildAt(i) instanceof EditRideSegmentView) {
                views.add((EditRideSegmentView) a.segmentContainer.getChildAt(i));
            }
        }
        return views;
    }

    /** Taps the innermost clickable view showing this text. */
    static boolean tap(View view, String text) {
        // Hidden subtrees are skipped. Children are tried first, so the deepest clickable match
        // wins over a container whose texts include it.
        if (!view.isShown()) return false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        // contains needs an exact match with one entry of Host.texts, not a substring.
        if (view.hasOnClickListeners() && Host.texts(view).contains(text)) {
            view.performClick();
            return true;
        }
        return false;
    }

    /** The map marker RideMapDialog keeps for the driver (keyed by the driver's id). */
    Marker driverMarker(RideMapDialog dialog) throws Exception {
        // The field is private, so it is read by reflection; the cast to the map is unchecked.
        Field markers = RideMapDialog.class.getDeclaredField("markers");
        markers.setAccessible(true);
        MapUtils.MarkerRef ref = ((Map<String, MapUtils.MarkerRef>) markers.get(dialog)).get(driver.getObjectId());
        // Null until the map has placed a marker for the driver.
        return ref == null ? null : ref.marker;
    }

    /**
     * Replaces only the hour of the given day. For example, at(day(3), 16) is three days from
     * today at 16:00, with minutes kept from day().
     */
    static Date at(Date day, int hour) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    static ParseObject child(String name) throws Exception {
        ParseObject child = ParseObject.create("Child");
        child.put("firstName", name);
        child.put("lastName", "Tester");
        child.save();
        return child;
    }

    /**
     * Starts from today's date via Utils.dateOnly, adds the days and sets the hour to 8. For
     * example, day(1) is tomorrow at 8:00, and Calendar.add moves across a month end.
     */
    static Date day(int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(Utils.dateOnly(new Date()));
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 8);
        return c.getTime();
    }

    static List<ParseObject> segments(ParseObject ride) {
        return Utils.getSegmentsFromRide(ride);
    }

    /** The dialog fragment of this class the activity shows, once it is showing. */
    static <T extends Fragment> T shown(FragmentActivity a, Class<T> cls) {
        // A one-element array lets the lambda hand back its match. Requiring a non-null view skips
        // a fragment that is not yet inflated, and the last match wins. If nothing shows within 10
        // s, the result is null.
        Object[] found = new Object[1];
        Host.pump(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        }, 10000);
        return cls.cast(found[0]);
    }

    /** The showing alert (a prompt or a menu; the app uses both AlertDialog classes). */
    static android.app.Dialog alert() {
        Object[] found = new Object[1];
        Host.pump(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                // && binds tighter than ||, so this matches a support AlertDialog, or a framework
                // AlertDialog that is not a ProgressDialog (ProgressDialog extends the framework
                // AlertDialog).
                boolean alert = d instanceof AlertDialog || d instanceof android.app.AlertDialog && !(d instanceof ProgressDialog);
                if (alert && d.isShowing()) found[0] = d;
            }
            return found[0] != null;
        }, 10000);
        return (android.app.Dialog) found[0];
    }

    /**
     * Clicks the given button (such as BUTTON_POSITIVE) on the showing alert, calling getButton on
     * whichever of the two AlertDialog classes it is.
     */
    static void answer(int which) {
        android.app.Dialog d = alert();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
    }

    /** Opens the time picker from the button, sets the time (and drop-off) and taps Done. */
    static void pickTime(FragmentActivity a, View button, Date time, boolean dropoff) {
        button.performClick();
        TimePickerDialog picker = shown(a, TimePickerDialog.class);
        ((TimePicker) picker.getView().findViewById(R.id.timePicker)).setTime(time);
        // Drop-off is tapped only when asked for; otherwise the picker keeps its current choice.
        if (dropoff) picker.getView().findViewById(R.id.btnDropoff).performClick();
        picker.getView().findViewById(R.id.btnDone).performClick();
        // Waits for the picker to be removed before returning; the wait is not asserted.
        Host.pump(() -> !picker.isAdded(), 5000);
    }

    /** Opens the location picker from the button, searches and taps the place of that name. */
    static void pickLocation(FragmentActivity a, View button, String search) {
        button.performClick();
        LocationPickerDialog picker = shown(a, LocationPickerDialog.class);
        // Places answers once its client has connected.
        Host.pump(500);
        ((EditText) picker.getView().findViewById(R.id.searchText)).setText(search);
        RecyclerView list = (RecyclerView) picker.getView().findViewById(R.id.recycler);
        // Waits for a suggestion row whose text equals the search, which is why callers search by
        // the place's full name.
        Host.pump(() -> Host.texts(list).contains(search), 10000);
        // Clicks only the first matching row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(search)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        // A picked place closes the picker, so its removal marks the pick as made.
        assertTrue(Host.pump(() -> !picker.isAdded(), 10000));
    }

    /**
     * getNextStartedService takes one intent off the queue on each poll, and intents for other
     * classes are dropped. Returns null if none arrives within 10 s.
     */
    Intent awaitService(Class<?> cls) {
        Intent[] found = new Intent[1];
        Host.pump(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(cls.getName())) found[0] = next;
            return found[0] != null;
        }, 10000);
        return found[0];
    }
}
