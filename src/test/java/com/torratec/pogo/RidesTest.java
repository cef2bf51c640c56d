package com.torratec.pogo;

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
import android.view.View;
import android.widget.EditText;

import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.timessquare.CalendarPickerView;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.EditRideSegmentView;
import com.torratec.pogo.Controls.TimePicker;
import com.torratec.pogo.Services.RideBatchService;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-19: schedule a ride, the Rides tab, ride details, edit, manage riders, run a ride. */
public class RidesTest extends AppTest {

    ParseUser driver;
    String driverToken, parentToken;
    ParseObject kid;

    /** A driver (Dan), then a parent (Pam) with a child (Kim) saved as AddEditChildActivity does; Pam stays signed in. */
    @Before
    public void family() throws Exception {
        MyApplication.setRideParams(null);
        driver = signInComplete("Dan");
        driverToken = driver.getSessionToken();
        parentToken = signInComplete("Pam").getSessionToken();
        kid = child("Kim");
    }

    @Test
    public void scheduleRideOnTwoDatesMakesTwoRidesEachWithItsOwnRiders() throws Exception {
        // A driver's profile "Ride" button puts the invite and opens the form.
        MyApplication.setRideParams(new HashMap<String, Object>() {{
            put("invites", new ArrayList<ParseObject>(Arrays.asList(driver)));
        }});
        SetupRideActivity a = start(SetupRideActivity.class);
        Host.pump(() -> a.contentView.getVisibility() == View.VISIBLE && a.segmentContainer.getChildCount() > 0, 10000);
        a.inputName.setText("Soccer practice");
        a.inputNote.setText("Bring water");

        a.btnDate.performClick();
        com.torratec.pogo.Controls.DatePickerDialog dates = shown(a, com.torratec.pogo.Controls.DatePickerDialog.class);
        CalendarPickerView calendar = (CalendarPickerView) dates.getView().findViewById(R.id.calendarView);
        calendar.selectDate(day(1));
        calendar.selectDate(day(2));
        ((NavigationBar) dates.getView().findViewById(R.id.navBar)).btnRight.performClick();
        pickTime(a, a.btnTime, day(1), true);
        assertEquals("Multiple Dates", a.btnDate.getText());

        EditRideSegmentView segment = (EditRideSegmentView) a.segmentContainer.getChildAt(0);
        segment.findViewById(R.id.btnToggle).performClick();
        pickLocation(a, segment.findViewById(R.id.btnPickup), "Willow Park");
        pickLocation(a, segment.findViewById(R.id.btnDropoff), "Brookhaven Elementary School");
        ((EditText) segment.findViewById(R.id.inputNote)).setText("Allergic to nuts");

        BroadcastReceiver done = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batchDone[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(done, new IntentFilter(RideBatchService.ACTION_RIDES_CREATED));
        a.findViewById(R.id.btnDone).performClick();
        assertTrue(Host.texts(Host.screen(a)).contains("Success!"));
        // The system runs the started service.
        Intent service = awaitService(RideBatchService.class);
        Robolectric.buildService(RideBatchService.class, service).create().startCommand(0, 1);
        assertTrue(Host.pump(() -> batchDone[0], 30000));

        List<ParseObject> rides = ParseQuery.getQuery("Ride").whereEqualTo("parent", ParseUser.getCurrentUser())
                .whereEqualTo("type", 0).include("segments").orderByAscending("date").find();
        assertEquals(2, rides.size());
        assertNotEquals(segments(rides.get(0)).get(0).getObjectId(), segments(rides.get(1)).get(0).getObjectId());
        for (int i = 0; i < 2; i++) {
            ParseObject ride = rides.get(i), seat = segments(ride).get(0);
            assertEquals(Utils.dateOnly(day(i + 1)), Utils.dateOnly(ride.getDate("date")));
            assertEquals("Soccer practice", ride.getString("title"));
            assertFalse(ride.getBoolean("isPickup"));
            assertEquals(1, segments(ride).size());
            assertEquals(kid.getObjectId(), seat.<ParseObject>getList("children").get(0).getObjectId());
            assertEquals(ride.getObjectId(), seat.getParseObject("ride").getObjectId());
            assertEquals("Willow Park", seat.getString("pickupAddress"));
            assertEquals("Allergic to nuts", seat.getString("notes"));
            assertEquals(1, ParseQuery.getQuery("Message").whereEqualTo("to", ride).count());
            assertEquals(1, ride.getList("invites").size());
        }
    }

    final boolean[] batchDone = {false};

    // ---- helpers ----------------------------------------------------------------------------

    static ParseObject child(String name) throws Exception {
        ParseObject child = ParseObject.create("Child");
        child.put("firstName", name);
        child.put("lastName", "Tester");
        child.save();
        return child;
    }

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
        Object[] found = new Object[1];
        Host.pump(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        }, 10000);
        return cls.cast(found[0]);
    }

    /** The showing AlertDialog (prompts and menus), after the screen settles. */
    static AlertDialog alert() {
        Object[] found = new Object[1];
        Host.pump(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()) found[0] = d;
            }
            return found[0] != null;
        }, 10000);
        return (AlertDialog) found[0];
    }

    static void answer(int which) {
        alert().getButton(which).performClick();
    }

    /** Opens the time picker from the button, sets the time (and drop-off) and taps Done. */
    static void pickTime(FragmentActivity a, View button, Date time, boolean dropoff) {
        button.performClick();
        TimePickerDialog picker = shown(a, TimePickerDialog.class);
        ((TimePicker) picker.getView().findViewById(R.id.timePicker)).setTime(time);
        if (dropoff) picker.getView().findViewById(R.id.btnDropoff).performClick();
        picker.getView().findViewById(R.id.btnDone).performClick();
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
        Host.pump(() -> Host.texts(list).contains(search), 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(search)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        assertTrue(Host.pump(() -> !picker.isAdded(), 10000));
    }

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
