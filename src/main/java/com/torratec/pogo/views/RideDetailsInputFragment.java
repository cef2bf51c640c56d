/*
 * Collects the inputs for a ride (pickup and dropoff locations, a date and a time) and keeps them
 * in public fields that the owner reads. Time and date come back through dismiss callbacks on the
 * picker dialogs, while location results and calendar imports arrive as local broadcasts, which
 * are received only between onResume and onPause. After each accepted change the single registered
 * listener's updated() runs so the owner can re-read the fields. The fields survive recreation
 * through the saved-instance Bundle, with locations round-tripped through Utils.Location serialize
 * and deserialize.
 */
package com.torratec.pogo.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.torratec.pogo.Controls.DatePickerDialog;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.ImportCalendarEventsDialog;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RideDetailsInputFragment extends Fragment {

    public Utils.Location pickup;
    public Utils.Location dropoff;
    public Date date;
    public Date time;

    /**
     * Optional single listener; every notification site null-checks it, so without one changes are
     * still stored but nobody is told.
     */
    RideDetailsInputListener listener;

    /**
     * These strings serve both as saved-state keys and as location tags, and locationReceiver
     * compares the broadcast's tag against TAG_PICKUP to pick the field to fill.
     */
    static final String TAG_PICKUP = "pickup";
    static final String TAG_DROPOFF = "dropoff";

    public interface RideDetailsInputListener {
        void updated();
    }

    public void setListener(RideDetailsInputListener listener) {
        this.listener = listener;
    }

    public void choosePickupLocation() {
        LocationPickerDialog dialog = new LocationPickerDialog();
        // No listener is set on this dialog; the chosen location is stored only when
        // locationReceiver handles a broadcast.
        dialog.setLocationTag(TAG_PICKUP);
        dialog.show(getActivity().getSupportFragmentManager(), "location");
    }

    public void chooseDropoffLocation() {
        LocationPickerDialog dialog = new LocationPickerDialog();
        dialog.setLocationTag(TAG_DROPOFF);
        dialog.show(getActivity().getSupportFragmentManager(), "location");
    }

    public void chooseTime() {
        TimePickerDialog dialog = new TimePickerDialog();
        // time may still be null on first use and is passed as is.
        dialog.setTime(time);
        dialog.setShowOptions(false);
        dialog.setListener(new FullscreenDialog.DialogListener() {
            @Override
            public void onDismiss(DialogFragment dialog) {
                // Every dismissal overwrites time with what the dialog reports and notifies, even
                // if the user changed nothing.
                time = ((TimePickerDialog) dialog).getTime();
                if (listener != null) {
                    listener.updated();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    public void chooseDate() {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.selectionMode = CalendarPickerView.SelectionMode.SINGLE;
        if (date != null) {
            // Double-brace initialisation builds a one-element list with the current date; when
            // date is null the picker opens with no preselection.
            dialog.setDates(new ArrayList<Date>() {{add(date);}});
        }
        dialog.setListener(new FullscreenDialog.DialogListener() {
            @Override
            public void onDismiss(DialogFragment dialog) {
                DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
                // An empty selection on dismiss keeps the previous date and sends no update.
                if (!datePickerDialog.getDates().isEmpty()) {
                    date = datePickerDialog.getDates().get(0);
                    if (listener != null) {
                        listener.updated();
                    }
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    public void doImport() {
        // Imported values come back through importReceiver on the "calendar_event" broadcast.
        new ImportCalendarEventsDialog().show(getActivity().getSupportFragmentManager(), "import");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A key exists only if its field was non-null when saved, so absent keys leave fields
        // null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("date")) {
                // Dates are stored as epoch milliseconds, so date.getTime() on save and new
                // Date(long) here restore the same instant.
                date = new Date(savedInstanceState.getLong("date"));
            }
            if (savedInstanceState.containsKey("time")) {
                time = new Date(savedInstanceState.getLong("time"));
            }
            if (savedInstanceState.containsKey(TAG_PICKUP)) {
                pickup = Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable(TAG_PICKUP));
            }
            if (savedInstanceState.containsKey(TAG_DROPOFF)) {
                dropoff = Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable(TAG_DROPOFF));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fires on every start, even with no change, so the owner displays restored or previously
        // set values.
        if (listener != null) {
            listener.updated();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are skipped, which is what the containsKey checks in onCreate rely on.
        if (date != null)
            outState.putLong("date", date.getTime());
        if (time != null)
            outState.putLong("time", time.getTime());
        if (pickup != null)
            outState.putSerializable(TAG_PICKUP, Utils.Location.serialize(pickup));
        if (dropoff != null)
            outState.putSerializable(TAG_DROPOFF, Utils.Location.serialize(dropoff));
    }

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without a "location" extra is ignored entirely, with no update.
            if (extras == null || !extras.containsKey("location")) {
                return;
            }
            Utils.Location location = Utils.Location.deserialize((HashMap)extras.getSerializable("location"));
            if (location != null) {
                // Any tag other than TAG_PICKUP, including a missing one, fills dropoff; if
                // deserialize yields null, neither field changes but the listener is still
                // notified.
                if (TAG_PICKUP.equals(extras.getString("broadcast_user_data_key"))) {
                    pickup = location;
                } else {
                    dropoff = location;
                }
            }
            if (listener != null) {
                listener.updated();
            }
        }
    };

    BroadcastReceiver importReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            // Date and eventTime are applied independently, so an event carrying only one of them
            // leaves the other field as it was.
            if (extras.containsKey("date")) {
                date = new Date(extras.getLong("date"));
            }
            if (extras.containsKey("eventTime")) {
                time = new Date(extras.getLong("eventTime"));
            }
            // With a location name, a picker opens pre-searched on it and notification waits for
            // locationReceiver; without one the listener is notified at once.
            if (extras.containsKey("location")) {
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.setInitialSearch(extras.getString("location"));
                dialog.setTitle("Which location do you mean?");
                // Dropoff is chosen only when the boolean extra is present and true; otherwise the
                // location fills pickup.
                dialog.setLocationTag(extras.containsKey(TAG_DROPOFF) && extras.getBoolean(TAG_DROPOFF) ? TAG_DROPOFF : TAG_PICKUP);
                dialog.show(getActivity().getSupportFragmentManager(), "location");
            } else if (listener != null) {
                listener.updated();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means broadcasts sent while the fragment
        // is paused are not received.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.registerReceiver(importReceiver, new IntentFilter("calendar_event"));
        manager.registerReceiver(locationReceiver, LocationPickerFragment.broadcastFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.unregisterReceiver(importReceiver);
        manager.unregisterReceiver(locationReceiver);
    }
}
