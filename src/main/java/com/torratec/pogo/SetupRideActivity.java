/*
 * Builds the screen where a parent schedules a ride, and holds the static helpers that save a ride
 * and its per-child segments. onCreate wires the controls and seeds dates, time and invites from
 * MyApplication's ride params, then from saved state. Each onResume reloads the user's children
 * and, while none are loaded yet, the invite candidates from the user's friends role; it then
 * rebuilds the segment and invite lists. Two local broadcast receivers, live only between onResume
 * and onPause, take in shared pickup and drop-off locations and imported calendar events.
 * createRide checks the form in a fixed order before handing the ride, segment copies, invites and
 * dates to MyApplication.createRides.
 */
package com.torratec.pogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.Controls.DatePickerDialog;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.EditRideSegmentView;
import com.torratec.pogo.Controls.Rides.SegmentContainer;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.ImportCalendarEventsDialog;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.SelectContactsDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SetupRideActivity extends BaseActivity {

    ButtonLayout btnTime;
    ButtonLayout btnDate;
    EditText inputName;
    EditText inputNote;
    ViewGroup contentView;
    NavigationBar navBar;
    LinearLayout inviteList;
    View inviteView;
    SegmentContainer segmentContainer;
    /**
     * Per-child segment state keyed by child objectId, each value a map that may hold pickup,
     * dropoff, notes and selected; filled from saved state or from the container, and used by
     * setupSegments once.
     */
    HashMap<String, Object> segmentStates;
    HashMap<String, Object> rideParams;

    /**
     * Ride time; null until a time is chosen, which createRide rejects.
     */
    Date time;
    ArrayList<Date> selectedDates = new ArrayList<>();
    Utils.LocalAndPogoContacts allInvites = new Utils.LocalAndPogoContacts();
    Utils.LocalAndPogoContacts selectedInvites = new Utils.LocalAndPogoContacts();
    /**
     * The current user's children, in creation order, one segment per child; empty when the query
     * fails.
     */
    List<ParseObject> children;
    /**
     * Shared ride ends set by locationReceiver; each new segment gets them as defaults, and
     * commitRideData writes them onto the ride.
     */
    Utils.Location sharedPickup;
    Utils.Location sharedDropoff;
    /**
     * True when time is a drop-off time, false for a pickup time; commitRideData stores its
     * inverse as isPickup.
     */
    boolean isDropoff;
    String suggestedLocation;

    static final String TAG_PICKUP = "pickup";
    static final String TAG_DROPOFF = "dropoff";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_setup);
        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.lblTitle.setText(pageTitle());
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(SetupRideActivity.this)
                        .setTitle("Leave page?")
                        .setMessage("Are you sure you want to leave? All changes will be lost.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SetupRideActivity.this.setResult(RESULT_CANCELED);
                                SetupRideActivity.this.finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createRide();
            }
        });
        // The bar's own create button stays hidden; btnDone is the visible trigger and reaches the
        // same createRide after its extra check.
        navBar.btnRight.setVisibility(View.INVISIBLE);

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null suggestedLocation blocks the ride and asks for a location choice
                // first; the wording follows isDropoff.
                if (suggestedLocation != null) {
                    new AlertDialog.Builder(SetupRideActivity.this)
                            .setTitle("Specify " + (isDropoff ? "Drop-Off Location?" : "Pickup Location?"))
                            .setMessage("Please specify a " + (isDropoff ? "drop-off location" : "pickup location")
                                    + " or choose no location.")
                            .setPositiveButton("Ok", null)
                            .show();
                } else {
                    createRide();
                }
            }
        });
        contentView = (ViewGroup) findViewById(R.id.contentView);
        // Kept hidden until doSetup has built the segments and invites from the loaded children.
        contentView.setVisibility(View.INVISIBLE);
        inputName = (EditText) findViewById(R.id.inputName);
        btnDate = (ButtonLayout) findViewById(R.id.btnDate);
        btnDate.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDates(new ArrayList<Date>());
            }
        });
        btnTime = (ButtonLayout) findViewById(R.id.btnTime);
        btnTime.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the time passes false, so the mode goes back to pickup.
                setTime(null, false);
            }
        });
        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImportCalendarEventsDialog().show(getSupportFragmentManager(), "import");
            }
        });
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                // Disabled while the picker is open so a second tap cannot open another; onDismiss
                // turns it back on.
                clickedView.setEnabled(false);
                final DatePickerDialog dialog = new DatePickerDialog();
                dialog.selectionMode = CalendarPickerView.SelectionMode.MULTIPLE;
                dialog.setDates(selectedDates);
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialogFragment) {
                        clickedView.setEnabled(true);
                        // Whatever the dialog holds on dismiss replaces the selection, copied into
                        // a new list, so an empty pick clears the dates.
                        setDates(new ArrayList<>(((DatePickerDialog) dialogFragment).getDates()));
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                clickedView.setEnabled(false);
                TimePickerDialog dialog = new TimePickerDialog();
                dialog.setTime(time);
                dialog.setIsDropoff(isDropoff);
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialogFragment) {
                        clickedView.setEnabled(true);
                        TimePickerDialog dialog = (TimePickerDialog) dialogFragment;
                        // Time and mode come back together, so one dialog can switch the ride
                        // between pickup and drop-off.
                        setTime(dialog.getTime(), dialog.isDropoff());
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });
        findViewById(R.id.btnAddChild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SetupRideActivity.this, AddEditChildActivity.class);
                // No result is awaited; the next onResume runs fetchDataAndState again and picks
                // up the added child.
                startActivity(intent);
            }
        });
        this.inviteView = findViewById(R.id.inviteView);
        this.inviteView.setVisibility(View.GONE);

        ((TextView) this.inviteView.findViewById(R.id.lblTitle)).setText(inviteTitle());
        this.inviteList = (LinearLayout) this.inviteView.findViewById(R.id.selectionLayout);

        this.inputNote = (EditText) this.findViewById(R.id.inputNote);
        this.inputNote.setHint(noteHint());
        this.segmentContainer = (SegmentContainer) this.findViewById(R.id.segmentsContainer);
        // Ride params seed the form first; any saved instance state below then overrides dates,
        // time and note.
        if (MyApplication.getRideParams() != null) {
            final HashMap<String, Object> params = MyApplication.getRideParams();
            if (params.containsKey("date")) {
                setDates(new ArrayList<Date>() {{
                    add((Date) params.get("date"));
                }});
            }
            if (params.containsKey("time")) {
                // The time counts as drop-off unless the params carry a pickup key, e.g. {time}
                // gives a drop-off time and {time, pickup} a pickup time.
                setTime((Date) params.get("time"), !params.containsKey("pickup"));
            }
            if (params.containsKey("invites")) {
                // Each invite goes into both lists, so it shows up already selected; allInvites is
                // then non-empty and the friends-role fetch is skipped.
                for (ParseObject invite : (ArrayList<ParseObject>) params.get("invites")) {
                    allInvites.add(invite);
                    selectedInvites.add(invite);
                }
            }
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("segmentStates")) {
                // Held until setupSegments runs after the children load, because the segment views
                // do not exist yet.
                segmentStates = (HashMap<String, Object>) savedInstanceState.getSerializable("segmentStates");
            }
            setDates((ArrayList<Date>) savedInstanceState.getSerializable("dates"));
            setTime((Date) savedInstanceState.getSerializable("time"),
                    savedInstanceState.getBoolean("isDropoff"));
            inputNote.setText(savedInstanceState.getString("message"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dates", selectedDates);
        outState.putSerializable("time", time);
        outState.putSerializable("isDropoff", isDropoff);
        outState.putString("message", inputNote.getText().toString());
        // Captures per-child pickup, drop-off, notes and selection so onCreate can hand them back
        // to setupSegments.
        outState.putSerializable("segmentStates", segmentContainer.serializeState());
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.logEvent("Setup Ride");
    }

    @Override
    public void onResume() {
        Utils.trackPageView(this, "Request a ride");
        super.onResume();
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        // Receivers are live only while the activity is in the foreground and are removed in
        // onPause.
        instance.registerReceiver(locationReceiver, new IntentFilter("got_location"));
        instance.registerReceiver(importReceiver, new IntentFilter("calendar_event"));
        // Runs on every resume, so children added in AddEditChildActivity show up when the user
        // returns.
        fetchDataAndState();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        instance.unregisterReceiver(locationReceiver);
        instance.unregisterReceiver(importReceiver);
    }

    /**
     * Starts two independent background loads, each showing the progress dialog; children always
     * lead to doSetup, and friends only load while allInvites is empty.
     */
    void fetchDataAndState() {
        showProgressDialog();
        ParseQuery.getQuery("Child")
                .whereEqualTo("parents", ParseUser.getCurrentUser())
                .orderByAscending("createdAt")
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        // handleParseError is true on error; the fallback to an empty list lets
                        // doSetup still run and show the page.
                        if (!Utils.handleParseError(SetupRideActivity.this, e)) {
                            SetupRideActivity.this.children = list;
                        } else {
                            SetupRideActivity.this.children = new ArrayList<>();
                        }
                        doSetup();
                        hideProgressDialog();
                    }
                });
        // Guarded so later resumes do not fetch and add the same friends again.
        if (allInvites.isEmpty()) {
            showProgressDialog();
            ParseUser.getCurrentUser().getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject role, ParseException e) {
                    if (!Utils.handleParseError(SetupRideActivity.this, e)) {
                        // The friends role is read as a ParseRole, and its users relation supplies
                        // the candidates.
                        ParseQuery<ParseObject> query = ((ParseRole) role).getRelation("users").getQuery();
                        showProgressDialog();
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {
                                // On a query error no friends are added, but the list is still
                                // rebuilt so the add button appears.
                                if (e == null) {
                                    for (ParseObject user : list) {
                                        allInvites.add(user);
                                    }
                                }
                                setupInvites();
                                hideProgressDialog();
                            }
                        });
                    }
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Needs children set first; segments and invites are rebuilt from scratch and only then is the
     * content shown.
     */
    void doSetup() {
        setupSegments();
        setupInvites();
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds one segment per child, carrying over user edits: state saved across recreation is
     * used if present, otherwise the container's current state is captured before it is cleared.
     */
    void setupSegments() {
        if (segmentStates == null) {
            segmentStates = segmentContainer.serializeState();
        }
        segmentContainer.clear();
        MyApplication.getRideParams();
        for (int i = 0, len = children.size(); i < len; i++) {
            ParseObject child = children.get(i);
            Utils.Location pickup = null;
            Utils.Location dropoff = null;
            String notes = null;
            boolean selected = false;
            // A child with no saved entry, such as one added since, gets an unselected segment
            // with no own locations or notes.
            if (segmentStates.containsKey(child.getObjectId())) {
                HashMap<String, Object> state = (HashMap<String, Object>) segmentStates.get(child.getObjectId());
                if (state.containsKey(TAG_PICKUP)) {
                    pickup = Utils.Location.deserialize((HashMap<String, Object>) state.get(TAG_PICKUP));
                }
                if (state.containsKey(TAG_DROPOFF)) {
                    dropoff = Utils.Location.deserialize((HashMap<String, Object>) state.get(TAG_DROPOFF));
                }
                if (state.containsKey("notes")) {
                    notes = (String) state.get("notes");
                }
                if (state.containsKey("selected")) {
                    selected = (boolean) state.get("selected");
                }
            }
            segmentContainer.addSegmentForChild(child, pickup, dropoff, notes, selected);
        }
        // Saved segment states are applied once, then cleared.
        segmentStates = null;
    }

    /**
     * Clears and refills the invite row: selected contacts first, then unselected ones from
     * allInvites, and last an add button.
     */
    void setupInvites() {
        inviteList.removeAllViews();
        View.OnClickListener inviteToggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's selected state decides: selected adds its tagged contact,
                // otherwise it is removed; views are not rebuilt on toggle.
                if (v.isSelected()) {
                    selectedInvites.add(v.getTag());
                } else {
                    selectedInvites.remove(v.getTag());
                }
            }
        };
        for (Object connection : selectedInvites.getAll()) {
            ToggleButton connectionView = (ToggleButton) LayoutInflater.from(this).inflate(R.layout.view_connection_toggle,
                    inviteList, false);
            inviteList.addView(connectionView);
            connectionView.setTag(connection);
            ((ConnectionView) connectionView.findViewById(R.id.connectionView))
                    .setData(new ConnectionView.DataBuilder().setConnection(connection));
            connectionView.setSelected(true);
            connectionView.setOnClickListener(inviteToggle);
        }
        for (Object connection : allInvites.getAll()) {
            // Skips contacts already drawn as selected so none appears twice.
            if (selectedInvites.contains(connection)) {
                continue;
            }
            ToggleButton connectionView = (ToggleButton) LayoutInflater.from(this).inflate(R.layout.view_connection_toggle,
                    inviteList, false);
            inviteList.addView(connectionView);
            connectionView.setTag(connection);
            ((ConnectionView) connectionView.findViewById(R.id.connectionView))
                    .setData(new ConnectionView.DataBuilder().setConnection(connection));
            connectionView.setSelected(false);
            connectionView.setOnClickListener(inviteToggle);
        }
        View addButton = LayoutInflater.from(this).inflate(R.layout.view_add_button_name, inviteList, false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectContactsDialog dialog = new SelectContactsDialog();
                dialog.setPageTracking("Invite To Ride");
                dialog.setTitle(inviteTitle());
                dialog.initWithSelectedContacts(selectedInvites);
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        // The dialog's result replaces the selection outright, and each picked
                        // contact is merged into allInvites so it stays listed once deselected.
                        selectedInvites = ((SelectContactsDialog) dialog).getSelectedContacts();
                        for (Object invite : selectedInvites.getAll()) {
                            allInvites.add(invite);
                        }
                        setupInvites();
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });
        inviteList.addView(addButton);
    }

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The picker's tag says which shared end of the ride the location is for; every rider,
            // present and added later, takes it. A rider's own picker sends no tag.
            if (!intent.hasExtra("broadcast_user_data_key")) return;
            Utils.Location location = Utils.Location.deserialize((HashMap<String, Object>) intent.getSerializableExtra("location"));
            boolean isPickup = TAG_PICKUP.equals(intent.getStringExtra("broadcast_user_data_key"));
            if (isPickup) sharedPickup = location; else sharedDropoff = location;
            // New segments take the defaults; the loop updates the segment views that already
            // exist.
            segmentContainer.setDefaultLocations(sharedPickup, sharedDropoff);
            for (int i = 0; i < segmentContainer.getChildCount(); i++) {
                // Only EditRideSegmentView children are updated; any other views in the container
                // are skipped.
                if (segmentContainer.getChildAt(i) instanceof EditRideSegmentView) {
                    EditRideSegmentView view = (EditRideSegmentView) segmentContainer.getChildAt(i);
                    if (isPickup) view.setSharedPickup(location); else view.setSharedDropoff(location);
                }
            }
        }
    };

    BroadcastReceiver importReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calendar import sends dates as epoch millis under date and eventTime, an optional
            // dropoff flag and an optional location text.
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            if (extras.containsKey("date")) {
                // An imported date replaces the whole date selection with that single day.
                setDates(new ArrayList<Date>() {{
                    add(new Date(extras.getLong("date")));
                }});
            }
            // With no dropoff extra the event counts as a pickup; e.g. {eventTime, dropoff: true}
            // sets a drop-off time.
            boolean isDropoff = extras.containsKey("dropoff") && extras.getBoolean("dropoff");
            if (extras.containsKey("eventTime")) {
                setTime(new Date(extras.getLong("eventTime")), isDropoff);
            }
            if (extras.containsKey("location")) {
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.setInitialSearch(extras.getString("location"));
                dialog.setTitle("Which location do you mean?");
                // The tag is TAG_PICKUP or TAG_DROPOFF, the same values locationReceiver checks,
                // and follows the imported event's mode.
                dialog.setLocationTag(isDropoff ? TAG_DROPOFF : TAG_PICKUP);
                dialog.show(getSupportFragmentManager(), "location");
            }
        }
    };

    /**
     * These texts are non-private and non-final, so a subclass can override them; onCreate and the
     * invite dialog read them.
     */
    String inviteTitle() {
        return "Invite to ride";
    }

    String noteHint() {
        return "Add any information you think other parents invited to this ride should know.";
    }

    String pageTitle() {
        return "Schedule ride";
    }

    String getRideNote() {
        return inputNote.getText().toString();
    }

    /**
     * Checks run in order and the first failure shows its alert and stops: invites, dates, time,
     * at least one selected rider, then locations for every selected rider.
     */
    void createRide() {
        MyApplication.logEvent("action_create_ride");
        if (selectedInvites.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Missing Invites")
                    .setMessage("Please invite at least one driver or one other family to this ride.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else if (selectedDates.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid Date")
                    .setMessage("Please provide at least one date for the ride.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else if (time == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid Time")
                    .setMessage("Please provide a time for the ride.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else if (segmentContainer.getSelectedSegments().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Who needs a ride?")
                    .setMessage("Please add at least one rider for this ride.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else if (!Utils.assertSegmentLocations(segmentContainer.getSelectedSegments())) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid locations?")
                    .setMessage("Please add pickup and dropoff locations for all riders.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else {
            final ParseObject ride = new ParseObject("Ride");
            // A new Ride object gets the shared locations, title, mode and time before any segment
            // is attached.
            commitRideData(ride);
            List<ParseObject> segmentCopies = new ArrayList<>();
            for (ParseObject segment : segmentContainer.getSelectedSegments()) {
                // Copies are handed on, so later saving does not alter the container's segment
                // objects.
                segmentCopies.add(Utils.copySegment(segment));
            }
            MyApplication.createRides(ride, segmentCopies, selectedInvites,
                    new ArrayList<>(selectedDates), getRideNote(), false, selectedDates.size() > 1);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(R.layout.view_rides_created_dialog)
                    .setTitle("Success!")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog dialog = dialogBuilder.create();
            dialog.setCanceledOnTouchOutside(true);
            // Tapping Ok, tapping outside or any other dismissal all finish the activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    /**
     * Stores the time and mode and updates the label; the btnTime check covers calls made before
     * the view is looked up. E.g. 8:00 with dropoff false shows "Pickup Time: " and the friendly
     * time.
     */
    void setTime(Date time, Boolean dropoff) {
        isDropoff = dropoff;
        this.time = time;
        if (btnTime != null) {
            btnTime.setText(time == null ? "" : (dropoff ? "Drop-off Time: " : "Pickup Time: ")
                    + Utils.friendlyTime(time));
        }
    }

    /**
     * Keeps the given list itself, not a copy. Label: none gives "", one gives its friendly date,
     * two or more give "Multiple Dates".
     */
    void setDates(ArrayList<Date> dates) {
        selectedDates = dates;
        if (btnDate != null) {
            if (selectedDates.size() > 1) {
                btnDate.setText("Multiple Dates");
            } else if (!selectedDates.isEmpty()) {
                btnDate.setText(Utils.friendlyDate(selectedDates.get(0)));
            } else {
                btnDate.setText("");
            }
        }
    }

    /**
     * Writes each shared end when set and removes its keys when unset, so a ride object reused
     * here holds no old location.
     */
    void commitRideData(final ParseObject ride) {
        if (sharedPickup != null) {
            ride.put("pickupAddress", sharedPickup.address);
            // The pickup point goes in as its geoPoint, while the drop-off point below goes in as
            // a plain latitude/longitude map.
            ride.put("from", sharedPickup.geoPoint);
            ride.put("pickupPlace", sharedPickup.place);
        } else {
            ride.remove("pickupAddress");
            ride.remove("from");
            ride.remove("pickupPlace");
        }
        if (sharedDropoff != null) {
            ride.put("dropOffAddress", sharedDropoff.address);
            ride.put("to", new HashMap<String, Object>() {{
                put("latitude", sharedDropoff.geoPoint.getLatitude());
                put("longitude", sharedDropoff.geoPoint.getLongitude());
            }});
            ride.put("dropOffPlace", sharedDropoff.place);
        } else {
            ride.remove("dropOffAddress");
            ride.remove("to");
            ride.remove("dropOffPlace");
        }
        // The title is only written when the name is non-empty, so an existing title is left alone
        // otherwise.
        if (!TextUtils.isEmpty(inputName.getText().toString())) {
            ride.put("title", inputName.getText().toString());
        }
        ride.put("isPickup", !isDropoff);
        if (time != null) {
            ride.put("time", time);
        } else {
            ride.remove("time");
        }
    }

    public static String rideTitleForDate(Date date) {
        return "Ride on " + Utils.friendlyDateNoYear(date);
    }

    /**
     * Saves the ride first so it has an objectId, then deletes removed segments, sends invites,
     * posts the note and saves segments. complete gets (ride, null) on success and (null, e) on a
     * ride or segment failure; invites, note and deletes run without feedback.
     */
    public static void saveRide(final Context context, final ParseObject ride, final List<ParseObject> segments, final List<ParseObject> removeSegs,
                                final Utils.LocalAndPogoContacts invites, final String note,
                                final boolean isOffer, final boolean noPush, final boolean batchPush, final Utils.CompletionHandler complete) {
        ride.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (Utils.handleParseError(context, e)) {
                    if (complete != null) {
                        complete.onComplete(null, e);
                    }
                    return;
                }
                if (removeSegs != null) {
                    removeAllSegments(removeSegs);
                }
                // The null callback means invite failures never reach complete.
                sendRideInvites(invites, ride, noPush, batchPush, null);
                if (!TextUtils.isEmpty(note)) {
                    ParseObject msg = new ParseObject("Message");
                    msg.put("message", note);
                    // The note becomes a Message whose to list holds just this ride, saved in the
                    // background.
                    msg.put("to", new ArrayList<ParseObject>() {{ add(ride); }});
                    msg.saveInBackground();
                }
                if (segments != null && !segments.isEmpty()) {
                    saveAllSegmentsForRide(segments, ride, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (Utils.handleParseError(context, e)) {
                                if (complete != null) {
                                    complete.onComplete(null, e);
                                }
                                return;
                            }
                            if (isOffer) {
                                // Offers go through offerToDrive, which then reports to complete
                                // itself.
                                offerToDrive(context, ride, complete);
                            } else if (complete != null) {
                                complete.onComplete(ride, null);
                            }
                        }
                    });
                } else {
                    if (isOffer) {
                        offerToDrive(context, ride, complete);
                    } else if (complete != null) {
                        complete.onComplete(ride, null);
                    }
                }
            }
        });
    }

    /**
     * Calls the OfferRide cloud function with the ride's objectId; complete gets the ride on
     * success or the error on failure.
     */
    public static void offerToDrive(final Context context, final ParseObject ride, final Utils.CompletionHandler complete) {
        ParseCloud.callFunctionInBackground("OfferRide", new HashMap<String, Object>() {{
            put("objectId", ride.getObjectId());
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (Utils.handleParseError(context, e)) {
                    if (complete != null) {
                        complete.onComplete(null, e);
                    }
                } else if (complete != null) {
                    complete.onComplete(ride, null);
                }
            }
        });
    }

    /**
     * Each segment takes the ride's date and, when set, its time; the ride pointer is only set on
     * segments that lack one.
     */
    public static void saveAllSegmentsForRide(final List<ParseObject> segments, ParseObject ride,
                                              SaveCallback callback) {
        for (ParseObject segment : segments) {
            segment.put("date", ride.get("date"));
            if (ride.get("time") != null) {
                segment.put("time", ride.get("time"));
            }
            if (segment.get("ride") == null) {
                segment.put("ride", ride);
            }
        }
        if (!segments.isEmpty()) {
            ParseObject.saveAllInBackground(segments, callback);
        } else {
            // With no segments the callback runs at once on this thread with no error.
            callback.done(null);
        }
    }

    /**
     * Only segments with an objectId exist on the server and are deleted; unsaved ones are just
     * dropped. Nothing reports the delete's outcome.
     */
    public static void removeAllSegments(List<ParseObject> segs) {
        final List<ParseObject> saved = Utils.filter(segs, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject parseObject) {
                return !TextUtils.isEmpty(parseObject.getObjectId());
            }
        });
        if (!saved.isEmpty()) {
            ParseObject.deleteAllInBackground(saved);
        }
    }

    /**
     * Returns false without a call when there are no invites or nothing serializes; true only
     * means the InviteToRide request was started, not that it worked.
     */
    public static boolean sendRideInvites(Utils.LocalAndPogoContacts invites, ParseObject ride, boolean noPush,
                                          boolean batchPush, FunctionCallback<Object> invitesComplete) {
        if (invites == null) {
            return false;
        }
        List<HashMap<String, Object>> serialized = invites.getSerializedInvites();
        if (serialized.isEmpty()) {
            return false;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectId", ride.getObjectId());
        params.put("connections", serialized);
        // noPush and batchPush are only sent when true; when false the keys are left out.
        if (noPush) {
            params.put("noPush", true);
        }
        if (batchPush) {
            params.put("batchPush", true);
        }
        ParseCloud.callFunctionInBackground("InviteToRide", params, invitesComplete);
        return true;
    }

    /**
     * Matches on the first entry of a segment's children list, by the same object or by equal
     * objectId; segments with no children never match.
     */
    public static ParseObject segmentForRider(Collection<ParseObject> segments, final ParseObject rider) {
       return Utils.find(segments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject parseObject) {
                List<ParseObject> children = parseObject.getList("children");
                return children != null && !children.isEmpty() && (children.get(0) == rider
                        || children.get(0).getObjectId().equals(rider.getObjectId()));
            }
        });
    }

    /**
     * A null find result means not contained; segments without an objectId never match, so unsaved
     * segments never count as present.
     */
    public static boolean containsSegment(Collection<ParseObject> collection, final ParseObject segment) {
        return Utils.find(collection, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject parseObject) {
                return !TextUtils.isEmpty(parseObject.getObjectId())
                        && parseObject.getObjectId().equals(segment.getObjectId());
            }
        }) != null;
    }
}
