/*
 * Collects the four inputs of a ride search (pickup, dropoff, date and time) through picker
 * dialogs, and keeps the Find Ride button disabled until all four are set. Every input goes
 * through setDate, setTime or setLocation. Each of these stores the value, rewrites the matching
 * button label and calls checkValid. Location picks and calendar-event imports arrive as local
 * broadcasts, so the two receivers are registered only between onResume and onPause. The values
 * survive recreation through onSaveInstanceState and are restored at the end of onCreateView.
 * Pressing Find Ride only sends "got_details" to the listener, which can then read the values
 * through the getters.
 */
package com.torratec.pogo.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.DatePickerDialog;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.MessageListener;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.ImportCalendarEventsDialog;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FindRideDetailsFragment extends Fragment {

    /**
     * Tags handed to LocationPickerDialog to say which endpoint is being picked; locationReceiver
     * compares the broadcast's user-data key against TAG_PICKUP. The same strings are the
     * saved-state keys for the two locations.
     */
    static final String TAG_PICKUP = "pickup";
    static final String TAG_DROPOFF = "dropoff";

    View btnFindRide;
    ButtonLayout btnPickup;
    ButtonLayout btnDate;
    ButtonLayout btnTime;
    ButtonLayout btnDropoff;

    NavigationBar navBar;

    /**
     * Receives "got_details" when Find Ride is pressed; it is supplied through setListener.
     */
    MessageListener listener;

    Utils.Location pickup;
    Utils.Location dropoff;
    /**
     * Date and time are held as separate Date values: the date picker fills only date, and the
     * time picker fills only time.
     */
    Date date;
    Date time;

    public Utils.Location getPickup() {
        return pickup;
    }
    public Utils.Location getDropoff() {
        return dropoff;
    }

    public Date getDate() { return date; }
    public Date getTime() { return time; }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Applies a picked location sent as a serialized map under "location". Any user-data key other
     * than TAG_PICKUP, including a missing one, sets the dropoff. Broadcasts without a location,
     * or whose map does not deserialize to a Location, are ignored.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null || !bundle.containsKey("location")) return;
            HashMap locData = (HashMap)bundle.getSerializable("location");
            Utils.Location loc = Utils.Location.deserialize(locData);
            if (loc != null) {
                setLocation(loc, TAG_PICKUP.equals(bundle.getString("broadcast_user_data_key")));
            }
        }
    };

    /**
     * Applies an imported calendar event broadcast on "calendar_event". The millisecond "date" and
     * "eventTime" extras go straight to setDate and setTime. A location arrives only as text, so a
     * LocationPickerDialog is opened pre-filled with it. That dialog is tagged dropoff only when a
     * "dropoff" extra is true, and pickup otherwise.
     */
    BroadcastReceiver importReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            if (bundle.containsKey("date")) {
                setDate(new Date(bundle.getLong("date")));
            }
            if (bundle.containsKey("eventTime")) {
                setTime(new Date(bundle.getLong("eventTime")));
            }
            if (bundle.containsKey("location")) {
                LocationPickerDialog locationDlg = new LocationPickerDialog();
                locationDlg.setInitialSearch(bundle.getString("location"));
                locationDlg.setTitle("Which location do you mean?");
                locationDlg.setLocationTag(bundle.containsKey("dropoff") && bundle.getBoolean("dropoff") ? TAG_DROPOFF : TAG_PICKUP);
                locationDlg.show(getActivity().getSupportFragmentManager(), "location");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_ride, container, false);

        navBar = (NavigationBar)rootView.findViewById(R.id.navBar);
        navBar.lblTitle.setText("Find Ride");
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnLeft.setIcon(R.drawable.close);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        btnFindRide = rootView.findViewById(R.id.btnFindRide);
        // Starts disabled; only checkValid turns it on, once all four values are present.
        btnFindRide.setEnabled(false);
        btnFindRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.message("got_details");
            }
        });
        btnPickup = (ButtonLayout)rootView.findViewById(R.id.btnPickup);
        btnPickup.setCanDelete(false);
        btnPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationPickerDialog locationDlg = new LocationPickerDialog();
                locationDlg.setLocationTag(TAG_PICKUP);
                locationDlg.show(getActivity().getSupportFragmentManager(), "location");
            }
        });
        btnDropoff = (ButtonLayout)rootView.findViewById(R.id.btnDropoff);
        btnDropoff.setCanDelete(false);
        btnDropoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationPickerDialog locationDlg = new LocationPickerDialog();
                locationDlg.setLocationTag(TAG_DROPOFF);
                locationDlg.show(getActivity().getSupportFragmentManager(), "location");
            }
        });
        btnDate = (ButtonLayout)rootView.findViewById(R.id.btnDate);
        btnDate.setCanDelete(false);
        btnTime = (ButtonLayout)rootView.findViewById(R.id.btnTime);
        btnTime.setCanDelete(false);

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dateDlg = new DatePickerDialog();
                dateDlg.selectionMode = CalendarPickerView.SelectionMode.SINGLE;
                if (date != null) {
                    // Pre-selects the current date as a one-item list, so reopening the picker
                    // shows the earlier choice.
                    dateDlg.setDates(new ArrayList<Date>() {{
                        add(date);
                    }});
                }
                dateDlg.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dlg) {
                        DatePickerDialog picker = (DatePickerDialog) dlg;
                        // Dismissing with nothing selected leaves the existing date untouched.
                        if (!picker.getDates().isEmpty()) {
                            setDate((Date) picker.getDates().get(0));
                        }
                    }
                });
                dateDlg.show(getActivity().getSupportFragmentManager(), "");
            }
        });
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Time button is disabled while its picker is open, so a second tap cannot
                // open another dialog; onDismiss re-enables it.
                v.setEnabled(false);
                final View btn = v;
                TimePickerDialog timeDlg = new TimePickerDialog();
                // time is null until one is chosen. On every dismissal, setTime receives whatever
                // the picker then holds.
                timeDlg.setTime(time);
                timeDlg.setShowOptions(false);
                timeDlg.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dlg) {
                        btn.setEnabled(true);
                        TimePickerDialog picker = (TimePickerDialog) dlg;
                        setTime(picker.getTime());
                    }
                });
                timeDlg.show(getActivity().getSupportFragmentManager(), "");
            }
        });
        rootView.findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ImportCalendarEventsDialog().show(getActivity().getSupportFragmentManager(), "import");
            }
        });
        // Restoring runs after every button has been looked up, because the setters write button
        // labels and checkValid touches btnFindRide.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("date")) {
                setDate(new Date(savedInstanceState.getLong("date")));
            }
            if (savedInstanceState.containsKey("time")) {
                setTime(new Date(savedInstanceState.getLong("time")));
            }
            if (savedInstanceState.containsKey(TAG_PICKUP)) {
                // Locations are saved as serializable maps under TAG_PICKUP and TAG_DROPOFF,
                // mirroring onSaveInstanceState.
                setLocation(Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable(TAG_PICKUP)), true);
            }
            if (savedInstanceState.containsKey(TAG_DROPOFF)) {
                setLocation(Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable(TAG_DROPOFF)), false);
            }
        }
        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so on restore containsKey separates a set value from
        // an unset one; dates and times are stored as epoch milliseconds.
        if (date != null) outState.putLong("date", date.getTime());
        if (time != null) outState.putLong("time", time.getTime());
        if (pickup != null) outState.putSerializable(TAG_PICKUP, Utils.Location.serialize(pickup));
        if (dropoff != null) outState.putSerializable(TAG_DROPOFF, Utils.Location.serialize(dropoff));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so each receiver is
        // registered at most once at a time. Broadcasts sent while the fragment is paused are not
        // received.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(importReceiver, new IntentFilter("calendar_event"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, LocationPickerFragment.broadcastFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(importReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
    }

    /**
     * Each setter stores its value, relabels its button and re-runs checkValid, so the Find Ride
     * state follows the latest input.
     */
    void setDate(Date date) {
        this.date = date;
        btnDate.setText(Utils.abbrevFriendlyDate(this.date));
        checkValid();
    }
    void setTime(Date time) {
        this.time = time;
        btnTime.setText(Utils.friendlyTime(this.time));
        checkValid();
    }
    /**
     * true selects pickup and false selects dropoff. A null location clears that slot and blanks
     * its label, which disables Find Ride again.
     */
    void setLocation(Utils.Location location, boolean pickupOrDropoff) {
        if (pickupOrDropoff) {
            pickup = location;
            btnPickup.setText(location != null ? location.address : "");
        } else {
            dropoff = location;
            btnDropoff.setText(location != null ? location.address : "");
        }
        checkValid();
    }

    void checkValid() {
        // Requires only that pickup, dropoff, date and time are all non-null; the values are not
        // checked against each other.
        btnFindRide.setEnabled(pickup != null && dropoff != null && time != null && date != null);
    }
}
