/*
 * Lets the user edit or delete one existing route record from the Parse SDK, taken from the app's
 * object cache by the "cacheId" intent extra. onCreate wires the form controls, fills them from
 * the route, then overwrites them with any saved instance state, which onSaveInstanceState writes
 * under matching keys. Pickup and dropoff addresses arrive from LocationPickerDialog as local
 * "got_location" broadcasts, which are received only between onResume and onPause. A new address
 * starts a neighborhood lookup, and once both ends are named the title becomes "A to B". save()
 * writes the form back through Utils.RouteBuilder and closes the screen after a successful
 * background save, as does a successful delete.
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
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.NeighborhoodFragment;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements NeighborhoodFragment.NeighborhoodListener so the fragment added in onCreate, which
 * has no view container, can report names through onGotNeighborhood and onError.
 */
public class EditRoutePostActivity extends BaseActivity implements NeighborhoodFragment.NeighborhoodListener {
    /**
     * Chosen time, or null when none is set. setTime keeps it and the button text in step, and
     * onSaveInstanceState skips it when it is null.
     */
    Date time;
    /**
     * Pickup and dropoff are null when cleared. Change them through setPickup and setDropoff so
     * the button text follows.
     */
    Utils.Location pickup;
    Utils.Location dropoff;
    EditText inputTitle;
    EditText inputSeats;
    EditText inputDescription;

    /**
     * Day toggles at positions 0 to 6, added Monday to Sunday. A selected day shows its commitment
     * row, but the whole section is visible only for type 0.
     */
    SelectionGroup daysSelectionGroup = new SelectionGroup(true, true);
    /**
     * Route type toggles at positions 0, 1 and 2 are Share, Drive and Ride. The selected position
     * is the type number passed to the builder.
     */
    SelectionGroup typeSelectionGroup = new SelectionGroup(false, false);
    /**
     * One ride/drive/flexible group per Utils.dayKeys entry, which initCommitment fills with
     * buttons. initCommitment finds each group through Utils.dayKeyMap, so that map must return
     * these same keys for the full day names.
     */
    HashMap<String, SelectionGroup> commitmentSelection = new HashMap<String, SelectionGroup>() {{
        put(Utils.dayKeys[0], new SelectionGroup(false, false));
        put(Utils.dayKeys[1], new SelectionGroup(false, false));
        put(Utils.dayKeys[2], new SelectionGroup(false, false));
        put(Utils.dayKeys[3], new SelectionGroup(false, false));
        put(Utils.dayKeys[4], new SelectionGroup(false, false));
        put(Utils.dayKeys[5], new SelectionGroup(false, false));
        put(Utils.dayKeys[6], new SelectionGroup(false, false));
    }};


    /**
     * Route being edited. It stays null when the intent has no extras.
     */
    ParseObject route;
    ButtonLayout btnStart;
    ButtonLayout btnEnd;
    ButtonLayout btnTime;
    View commitmentContainer;
    /**
     * True when the chosen time is when to leave, false when it is when to arrive. The clickable
     * word in the time label flips it.
     */
    boolean isPickup;
    /**
     * Neighborhood names for the two ends, where null means unknown. updateTitle looks up only the
     * ends that are still null.
     */
    String pickupNeighborhood;
    String dropoffNeighborhood;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_route_post);
        if(getIntent().getExtras() != null) {
            // The route comes from MyApplication's cache under the "cacheId" key, not from the
            // intent itself.
            route = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
        }

        NavigationBar bar = (NavigationBar) findViewById(R.id.navBar);
        bar.btnLeft.setIcon(R.drawable.close);
        bar.btnRight.setText("Save");
        bar.lblTitle.setText("Edit Route");
        bar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing throws away all edits, so a confirm dialog guards it. "No" has a null
                // listener, so it only dismisses the dialog.
                new AlertDialog.Builder(EditRoutePostActivity.this)
                        .setTitle("Are you sure you want to close?")
                        .setMessage("All changes will be lost.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        });

        bar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btnTest deletes the route after a confirm dialog, and the progress dialog covers
                // the background delete.
                new AlertDialog.Builder(EditRoutePostActivity.this)
                        .setTitle("Are you sure you you want to delete this route?")
                        .setMessage("This action cannot be undone.")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog();
                                route.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        hideProgressDialog();
                                        // The screen closes only when handleParseError returns
                                        // false. Otherwise it stays open on the route.
                                        if(!Utils.handleParseError(EditRoutePostActivity.this, e)) {
                                            finish();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        inputTitle = (EditText) findViewById(R.id.inputTitle);
        inputSeats = (EditText) findViewById(R.id.inputSeats);

        typeSelectionGroup.add((ToggleButton) findViewById(R.id.btnShare));
        typeSelectionGroup.add((ToggleButton) findViewById(R.id.btnDrive));
        typeSelectionGroup.add((ToggleButton) findViewById(R.id.btnRide));
        typeSelectionGroup.setOnSelectionListener(new SelectionGroup.SelectionChangedListener() {
            @Override
            public void onSelection(SelectionGroup group) {
                // Share, at index 0, is the only type with per-day commitments, so this is the
                // only type that shows the section. commitmentContainer is assigned further down,
                // so this listener must not fire before that assignment.
                commitmentContainer.setVisibility(group.getFirstSelectedIndex() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        btnEnd = (ButtonLayout) findViewById(R.id.btnEnd);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // locationReceiver compares the broadcast's "broadcast_user_data_key" value with
                // these same "pickup" and "dropoff" tags to decide which end to set.
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.setTitle("Drop off address");
                dialog.setLocationTag("dropoff");
                dialog.show(getSupportFragmentManager(), "");
            }
        });
        btnEnd.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sets the dropoff to null and empties the button text.
                setDropoff(null);
            }
        });


        btnStart = (ButtonLayout) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.setTitle("Pick up address");
                dialog.setLocationTag("pickup");
                dialog.show(getSupportFragmentManager(), "");
            }
        });
        btnStart.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPickup(null);
            }
        });

        View daysSelector = findViewById(R.id.daysSelector);
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnMon));
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnTue));
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnWed));
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnThu));
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnFri));
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnSat));
        daysSelectionGroup.add((ToggleButton) daysSelector.findViewById(R.id.btnSun));
        for (ToggleButton b : daysSelectionGroup.getAll()) {
            b.adjustAlpha = false;
        }
        daysSelectionGroup.setOnSelectionListener(new SelectionGroup.SelectionChangedListener() {
            @Override
            public void onSelection(SelectionGroup group) {
                // Shows the row for each selected day and hides the rest. selected.get(i) pairs
                // button i with the i-th row, so the add order above must stay Monday to Sunday.
                inputTitle.clearFocus();
                inputSeats.clearFocus();
                List<ToggleButton> selected = daysSelectionGroup.getAll();
                commitmentContainer.findViewById(R.id.monContainer).setVisibility(selected.get(0).isSelected() ? View.VISIBLE : View.GONE);
                commitmentContainer.findViewById(R.id.tueContainer).setVisibility(selected.get(1).isSelected() ? View.VISIBLE : View.GONE);
                commitmentContainer.findViewById(R.id.wedContainer).setVisibility(selected.get(2).isSelected() ? View.VISIBLE : View.GONE);
                commitmentContainer.findViewById(R.id.thuContainer).setVisibility(selected.get(3).isSelected() ? View.VISIBLE : View.GONE);
                commitmentContainer.findViewById(R.id.friContainer).setVisibility(selected.get(4).isSelected() ? View.VISIBLE : View.GONE);
                commitmentContainer.findViewById(R.id.satContainer).setVisibility(selected.get(5).isSelected() ? View.VISIBLE : View.GONE);
                commitmentContainer.findViewById(R.id.sunContainer).setVisibility(selected.get(6).isSelected() ? View.VISIBLE : View.GONE);
            }
        });

        // Each initCommitment call fills that day's group and hides its row. The names passed must
        // be keys of Utils.dayKeyMap.
        commitmentContainer = findViewById(R.id.commitmentContainer);
        initCommitment(commitmentContainer.findViewById(R.id.monContainer), "Monday");
        initCommitment(commitmentContainer.findViewById(R.id.tueContainer), "Tuesday");
        initCommitment(commitmentContainer.findViewById(R.id.wedContainer), "Wednesday");
        initCommitment(commitmentContainer.findViewById(R.id.thuContainer), "Thursday");
        initCommitment(commitmentContainer.findViewById(R.id.friContainer), "Friday");
        initCommitment(commitmentContainer.findViewById(R.id.satContainer), "Saturday");
        initCommitment(commitmentContainer.findViewById(R.id.sunContainer), "Sunday");

        inputDescription = (EditText)findViewById(R.id.inputDescription);
        btnTime = (ButtonLayout) findViewById(R.id.btnTime);
        btnTime.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime(null);
            }
        });
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog();
                dialog.setShowOptions(false);
                // The picker opens at the current time, which may be null. Whatever it holds when
                // dismissed becomes the new time.
                dialog.setTime(time);
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        setTime(((TimePickerDialog)dialog).getTime());
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });



        // On recreation the fragment manager restores the existing "neighborhood" fragment. A new
        // one is added only when none is found under that tag, so no duplicate is created.
        if(getSupportFragmentManager().findFragmentByTag("neighborhood") == null) {
            NeighborhoodFragment fragment = new NeighborhoodFragment();
            getSupportFragmentManager().beginTransaction().add(fragment, "neighborhood").commit();
        }
        
        if (route != null) {
            setType(route.getInt("type"));
            inputTitle.setText(route.getString("title"));
            inputTitle.setHint(Utils.routeTitle(route));
            // A stored seat count of 0 leaves the field empty so the hint "1" shows. getSeats
            // turns that empty text back into 0 on save.
            inputSeats.setText(route.getInt("seats") != 0 ? route.getInt("seats") + "" : "");
            inputSeats.setHint("1");
            setTime(route.getDate("time"));
            setIsPickup(route.getBoolean("isPickup"));
            // Pickup is rebuilt only when it has an address. Its point is read from "from" as a
            // geo point.
            if(!TextUtils.isEmpty(route.getString("pickupAddress"))) {
                Utils.Location location = new Utils.Location();
                location.address = route.getString("pickupAddress");
                location.place = route.getParseObject("pickupPlace");
                location.geoPoint = route.getParseGeoPoint("from");
                setPickup(location);
            }
            if(!TextUtils.isEmpty(route.getString("dropOffAddress"))) {
                Utils.Location location = new Utils.Location();
                location.address = route.getString("dropOffAddress");
                location.place = route.getParseObject("dropOffPlace");
                // The dropoff point is stored under "to" as a map with "latitude" and "longitude"
                // entries rather than a geo point, so it is rebuilt by hand.
                if (route.getMap("to") != null) {
                    location.geoPoint = new ParseGeoPoint((double)route.getMap("to").get("latitude"), (double)route.getMap("to").get("longitude"));
                }
                setDropoff(location);
            }

            List<String> drivingDays = route.getList("daysDriving");
            List<String> ridingDays = route.getList("daysRiding");
            // Missing day lists become empty lists, so the contains() calls below need no null
            // checks.
            if (drivingDays == null) {
                drivingDays = new ArrayList<>();
            }
            if (ridingDays == null) {
                ridingDays = new ArrayList<>();
            }
            int index = 0;
            // A day toggle is on when that day appears in either list. The index-th toggle is
            // paired with the index-th Utils.dayKeys entry, so both must use the same day order.
            for (String day : Utils.dayKeys) {
                daysSelectionGroup.setElementSelected(index++, drivingDays.contains(day) || ridingDays.contains(day));
            }

            // Indices follow initCommitment's add order: 0 is ride, 1 is drive, 2 is flexible. A
            // day in both lists gives 2, a day in daysDriving only gives 1, and every other day
            // gives 0. That includes days in neither list, whose rows stay hidden because their
            // day toggle is off.
            if (route.getInt("type") == 0) {
                for (String day : Utils.dayKeys) {
                    boolean driving = drivingDays.contains(day);
                    boolean riding = ridingDays.contains(day);
                    int select = 0;
                    if (driving && riding) {
                        select = 2;
                    } else if (driving) {
                        select = 1;
                    }
                    commitmentSelection.get(day).setElementSelected(select, true);
                }
            }

            if (route.getDate("time") != null) {
                setTime(route.getDate("time"));
            }

            inputDescription.setText(route.getString("about"));
        }

        // Runs after the route values, so on recreation the saved form state replaces them. The
        // keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            setType(savedInstanceState.getInt("routeType"));
            setPickup(Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable("pickup")));
            setDropoff(Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable("dropoff")));
            int index1 = 0;
            for (ToggleButton b : daysSelectionGroup.getAll()) {
                b.setSelected(savedInstanceState.getBoolean("day" + index1++));
            }
            index1 = 0;
            // "commitN" pairs groups by the map's iteration order, not by day order. Save and
            // restore therefore both depend on this map iterating its keys in the same order.
            for (SelectionGroup g : commitmentSelection.values()) {
                g.setElementSelected(savedInstanceState.getInt("commit" + index1++), true);
            }
            // No "time" key is saved when time was null. In that case the time is restored as
            // null.
            setTime(savedInstanceState.containsKey("time") ? new Date(savedInstanceState.getLong("time")) : null);
            inputSeats.setText(savedInstanceState.getString("seats"));
            inputDescription.setText(savedInstanceState.getString("description"));
            setIsPickup(savedInstanceState.getBoolean("isPickup"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Math.max turns a negative index into 0, so restore never passes a negative type to
        // setType. For example, -1 is saved as 0, which is Share.
        outState.putInt("routeType", Math.max(typeSelectionGroup.getFirstSelectedIndex(), 0));
        if (pickup != null) {
            outState.putSerializable("pickup", Utils.Location.serialize(pickup));
        }
        if (dropoff != null) {
            outState.putSerializable("dropoff", Utils.Location.serialize(dropoff));
        }
        int index = 0;
        for (ToggleButton b : daysSelectionGroup.getAll()) {
            outState.putBoolean("day" + index++, b.isSelected());
        }
        index = 0;
        // Stores each group's selected position in map iteration order, matching the restore loop
        // in onCreate.
        for (SelectionGroup g : commitmentSelection.values()) {
            outState.putInt("commit" + index++, g.getFirstSelectedIndex());
        }
        if (time != null) {
            outState.putLong("time", time.getTime());
        }
        outState.putString("seats", inputSeats.getText().toString());
        outState.putString("description", inputDescription.getText().toString());
        outState.putBoolean("isPickup", isPickup);
    }

    /**
     * Ignores broadcasts with no "location" extra, a location that deserializes to null, or a tag
     * other than "pickup" or "dropoff". Setting that end's neighborhood to null makes updateTitle
     * look it up again for the new place while keeping the other end's name.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("location")) {
                Utils.Location location = Utils.Location.deserialize((HashMap) bundle.getSerializable("location"));
                if(location != null) {
                    if ("pickup".equals(bundle.getString("broadcast_user_data_key"))) {
                        setPickup(location);
                        pickupNeighborhood = null;
                        updateTitle();
                    } else if ("dropoff".equals(bundle.getString("broadcast_user_data_key"))) {
                        setDropoff(location);
                        dropoffNeighborhood = null;
                        updateTitle();
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so the receiver is never registered twice.
        // While the activity is paused, picked locations are not delivered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("got_location"));
    }

    /**
     * Adds Ride, Drive and Flexible in that order, so indices 0, 1 and 2 mean those choices. The
     * group defaults to 2, flexible, and the row stays hidden until its day is selected. dayName
     * is both the row label and the lookup key into Utils.dayKeyMap.
     */
    void initCommitment(View v, String dayName) {
        SelectionGroup group = commitmentSelection.get(Utils.dayKeyMap.get(dayName));
        group.add((ToggleButton) v.findViewById(R.id.commitmentSelector).findViewById(R.id.btnRide));
        group.add((ToggleButton) v.findViewById(R.id.commitmentSelector).findViewById(R.id.btnDrive));
        group.add((ToggleButton) v.findViewById(R.id.commitmentSelector).findViewById(R.id.btnFlexible));
        for (ToggleButton b : group.getAll()) {
            b.adjustAlpha = false;
        }
        group.setElementSelected(2, true);
        ((TextView) v.findViewById(R.id.lblTitle)).setText(dayName);
        v.setVisibility(View.GONE);
    }

    void setPickup(Utils.Location pickup) {
        this.pickup = pickup;
        // A null pickup shows empty text; otherwise the button shows the address.
        btnStart.setText(this.pickup != null ? this.pickup.address : "");
    }

    void setDropoff(Utils.Location dropoff) {
        this.dropoff = dropoff;
        btnEnd.setText(this.dropoff != null ? this.dropoff.address : "");
    }

    void setTime(Date time) {
        this.time = time;
        // Utils.friendlyTime gets null when the time is cleared.
        btnTime.setText(Utils.friendlyTime(time));
    }

    void setType(int type) {
        // Types above 2 are ignored, which leaves both the selection and the section visibility
        // unchanged.
        if (type > 2) {
            return;
        }
        typeSelectionGroup.setElementSelected(type, true);
        commitmentContainer.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the label on every call, with "leave" when isPickup is true and "arrive" when
     * false. Tapping the word calls this method with the opposite value, flipping between the two.
     * LinkMovementMethod is what lets the clickable span receive taps.
     */
    void setIsPickup(boolean isPickup) {
        this.isPickup = isPickup;
        AttributedString title = new AttributedString();
        title.append("What time do you need to ");
        title.appendClickable(this.isPickup ? "leave" : "arrive", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIsPickup(!EditRoutePostActivity.this.isPickup);
            }
        });
        title.append("?");
        ((TextView) btnTime.findViewById(R.id.lblTitle)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) btnTime.findViewById(R.id.lblTitle)).setText(title);
    }

    void save() {
        // Drops the route's "days" field before the builder writes the day fields for the route's
        // type.
        route.remove("days");

        // An empty title field falls back to Utils.routeTitle(route), the same text shown as the
        // hint. Seats come from getSeats, so non-numeric text saves 0.
        Utils.RouteBuilder builder = Utils.RouteBuilder.create(route).setTitle(TextUtils.isEmpty(inputTitle.getText().toString()) ? Utils.routeTitle(route) : inputTitle.getText().toString())
                .setType(typeSelectionGroup.getFirstSelectedIndex()).setPickup(pickup).setDropoff(dropoff).setTime(time).setSeats(getSeats())
                .setIsPickup(isPickup).setAbout(inputDescription.getText().toString()).setActive(true);
        // The day branch uses the route's stored "type" field: 0 saves per-day commitments from
        // both selection structures, 1 saves drive days, and any other value saves ride days.
        if (route.getInt("type") == 0) {
            builder.setCommitment(daysSelectionGroup, commitmentSelection);
        } else if (route.getInt("type") == 1){
            builder.setDriveDays(daysSelectionGroup);
        } else {
            builder.setRideDays(daysSelectionGroup);
        }

        showProgressDialog();
        // The progress dialog is hidden whatever the result. The screen closes only when
        // handleParseError returns false.
        builder.get().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                hideProgressDialog();
                if (!Utils.handleParseError(EditRoutePostActivity.this, e)) {
                    finish();
                }
            }
        });
    }

    int getSeats() {
        try {
            // Empty text, non-numeric text, or a number beyond int range all give 0, while "3"
            // gives 3.
            return Integer.parseInt(inputSeats.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void updateTitle() {
        // Starts one lookup for each end whose neighborhood is null and whose location is set, and
        // each lookup shows and hides its own progress dialog. Each lookup reads the "placeID"
        // string from that end's place object.
        if (pickupNeighborhood == null && pickup != null) {
            showProgressDialog();
            Utils.neighborhoodFromPlaceId(this, pickup.place.getString("placeID"), new Utils.CompletionHandler<String>() {
                @Override
                public void onComplete(String result, Object error) {
                    hideProgressDialog();
                    pickupNeighborhood = result;
                    // Whichever lookup finishes second writes "pickup to dropoff". For example,
                    // "Midtown" and "Harbor" give "Midtown to Harbor". A null result leaves that
                    // end unknown and the title unchanged.
                    if (dropoffNeighborhood != null && pickupNeighborhood != null) {
                        inputTitle.setText(pickupNeighborhood + " to " + dropoffNeighborhood, null);
                    }
                }
            });
        }
        if (dropoffNeighborhood == null && dropoff != null) {
            showProgressDialog();
            Utils.neighborhoodFromPlaceId(this, dropoff.place.getString("placeID"), new Utils.CompletionHandler<String>() {
                @Override
                public void onComplete(String result, Object error) {
                    hideProgressDialog();
                    dropoffNeighborhood = result;
                    // Same rule as the pickup callback: the title is written only once both names
                    // are non-null.
                    if (dropoffNeighborhood != null && pickupNeighborhood != null) {
                        inputTitle.setText(pickupNeighborhood + " to " + dropoffNeighborhood, null);
                    }
                }
            });
        }
    }

    @Override
    public void onGotNeighborhood(String neighborhood, String locationTag) {
        hideProgressDialog();
        if ("pickup".equals(locationTag)) {
            pickupNeighborhood = neighborhood;
        } else if ("dropoff".equals(locationTag)) {
            dropoffNeighborhood = neighborhood;
        }
        if (pickupNeighborhood != null && dropoffNeighborhood != null) {
            inputTitle.setText(pickupNeighborhood + " to " + dropoffNeighborhood);
        }
    }

    @Override
    public void onError(String error, String locationTag) {
        hideProgressDialog();
    }
}
