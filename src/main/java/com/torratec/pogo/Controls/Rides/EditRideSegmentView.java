/*
 * A selectable row for editing one rider's segment of a ride: it holds a ParseObject segment,
 * shows its pickup and drop-off addresses on two buttons plus a note field, and passes each edit
 * to that segment (notes via put, locations via the Utils segment setters). setRideSegment must
 * run before the user interacts, because the note watcher and the location setters all write into
 * segment. Tapping the toggle goes through setSelected, which dims or restores the row, shows or
 * hides the note, notifies the ToggleListener on a real change, and re-applies or blanks the
 * stored addresses. Location buttons open a LocationPickerDialog whose result flows through
 * setPickup or setDropoff, while a shared location locks its button so it only shows an
 * explanatory alert.
 */
package com.torratec.pogo.Controls.Rides;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;


public class EditRideSegmentView extends FrameLayout {
  ToggleButton btnToggle;

  public ParseObject segment;
  ButtonLayout btnPickup;
  ButtonLayout btnDropoff;
  EditText inputNote;
  View badgeView;

  /**
   * Kept apart from the button text because deselecting clears the text but not these fields, so
   * selecting the row again restores both addresses.
   */
  public Utils.Location pickup;
  public Utils.Location dropoff;

  public EditRideSegmentView(Context context) {
    super(context);
    inflateLayout(context);
  }

  public EditRideSegmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(context);
  }

  public EditRideSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout(context);
  }

  /**
   * Stays null until a caller sets it; setSelected checks for null before notifying.
   */
  ToggleListener toggleListener = null;
  public void setToggleListener(ToggleListener listener) {
    toggleListener = listener;
  }

  /**
   * Called only when the selection actually changes, not on every setSelected call.
   */
  public abstract static class ToggleListener {
    public abstract void onToggle(View view);
  }

  @Override
  public void setSelected(boolean selected) {
    // Read before super.setSelected so a real change can be detected; setSelected(true) on an
    // already selected row does not fire the listener.
    boolean oldSelected = isSelected();

    super.setSelected(selected);

    btnToggle.setSelected(selected);

    // Unselected rows are drawn at 30% opacity, selected ones fully opaque.
    setAlpha(selected ? 1 : 0.3f);

    findViewById(R.id.locationContainers).setVisibility(VISIBLE);
    findViewById(R.id.noteContainer).setVisibility(selected ? VISIBLE : GONE);

    if (oldSelected != selected && toggleListener != null) {
      toggleListener.onToggle(this);
    }

    // Re-applying the locations also passes them to the segment through the Utils setters;
    // deselecting clears only the button text and leaves the fields and the segment untouched.
    if (selected) {
      setPickup(pickup);
      setDropoff(dropoff);
    }
    else {
      btnPickup.setText("");
      btnDropoff.setText("");
    }
  }

  void inflateLayout(Context context) {
    inflate(context, R.layout.view_edit_ride_segment, this);

    btnToggle = (ToggleButton) findViewById(R.id.btnToggle);
    btnToggle.adjustAlpha = false;
    btnPickup = (ButtonLayout) findViewById(R.id.btnPickup);
    btnDropoff = (ButtonLayout) findViewById(R.id.btnDropoff);

    inputNote = (EditText) findViewById(R.id.inputNote);
    inputNote.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Needs segment to be non-null; setRideSegment assigns it before calling setText, which
        // fires this watcher and writes the loaded notes straight back.
        segment.put("notes", inputNote.getText().toString());
      }
    });

    btnPickup.setOnClickListener(locationBtnListener);
    btnDropoff.setOnClickListener(locationBtnListener);

    // One listener serves both buttons and tells them apart by identity; clearing passes null,
    // which empties the text and the segment's location.
    View.OnClickListener deleteListener = new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view == btnPickup) {
          setPickup(null);
        }
        else if (view == btnDropoff) {
          setDropoff(null);
        }
      }
    };

    btnPickup.setDeleteListener(deleteListener);
    btnDropoff.setDeleteListener(deleteListener);

    // Mirrors the row's initial selection before any click handler exists.
    btnToggle.setSelected(isSelected());
    btnToggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Hands the toggle's current state to setSelected so the whole row and the listener follow
        // it.
        setSelected(view.isSelected());
      }
    });

    badgeView = findViewById(R.id.badge);
  }

  /**
   * A null location (from delete or an empty picker result) shows an empty label and is still
   * passed on to the segment.
   */
  void setPickup(Utils.Location location) {
    pickup = location;
    btnPickup.setText(location != null ? location.address : "");
    Utils.setSegmentPickup(segment, pickup);
  }

  /**
   * A non-null shared location disables deleting, replaces the picker with an alert and applies
   * the location; null restores deletion and the picker but keeps whatever pickup is already set.
   */
  public void setSharedPickup(Utils.Location location) {
    if (location != null) {
      btnPickup.setCanDelete(false);
      btnPickup.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          new AlertDialog.Builder(getContext())
              .setTitle("Shared Location")
              .setMessage("This ride has a shared pickup location. All riders share this pickup location.")
              .setPositiveButton("OK", null)
              .show();
        }
      });
      setPickup(location);
    }
    else {
      btnPickup.setCanDelete(true);
      btnPickup.setOnClickListener(locationBtnListener);
    }
  }

  void setDropoff(Utils.Location location) {
    dropoff = location;
    btnDropoff.setText(location != null ? location.address : "");
    Utils.setSegmentDropoff(segment, dropoff);
  }

  public void setSharedDropoff(Utils.Location location) {
    if (location != null) {
      btnDropoff.setCanDelete(false);
      btnDropoff.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          new AlertDialog.Builder(getContext())
              .setTitle("Shared Location")
              .setMessage("This ride has a shared drop-off location. All riders share this drop-off location.")
              .setPositiveButton("OK", null)
              .show();
        }
      });
      setDropoff(location);
    }
    else {
      btnDropoff.setCanDelete(true);
      btnDropoff.setOnClickListener(locationBtnListener);
    }
  }

  /**
   * Selects the row first, so opening the picker on a dimmed row also fires the toggle listener;
   * whatever getLocation returns on dismiss is applied, so a null result clears that location.
   */
  View.OnClickListener locationBtnListener = new OnClickListener() {
    @Override
    public void onClick(final View view) {
      setSelected(true);

      LocationPickerDialog dialog = new LocationPickerDialog();

      dialog.setPageTracking(view == btnPickup ? "Set Pickup Location" : "Set Drop-off Location");
      dialog.setTitle(view == btnPickup ? "Pickup Location" : "Drop-Off Location");
      dialog.setListener(new FullscreenDialog.DialogListener() {
        @Override
        public void onDismiss(DialogFragment fragment) {
          Utils.Location location = ((LocationPickerDialog) fragment).getLocation();
          if (view == btnPickup) {
            setPickup(location);
          }
          else if (view == btnDropoff) {
            setDropoff(location);
          }
        }
      });
      // The hosting context must be a FragmentActivity or this cast fails.
      dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "");
    }
  };

  public ParseObject getRideSegment() {
    return segment;
  }

  /**
   * segment is assigned first because setRider's callback, the location setters and the note
   * watcher all use it; the rider is the first entry of children, so a missing or empty list
   * throws here.
   */
  public void setRideSegment(ParseObject rideSegment) {
    this.segment = rideSegment;

    setRider(segment.<ParseObject>getList("children").get(0));

    if (!TextUtils.isEmpty(rideSegment.getString("pickupAddress"))) {
      Utils.Location pickup = new Utils.Location();

      pickup.address = rideSegment.getString("pickupAddress");
      pickup.place = rideSegment.getParseObject("pickupPlace");
      pickup.geoPoint = rideSegment.getParseGeoPoint("from");
      setPickup(pickup);
    }

    if (!TextUtils.isEmpty(rideSegment.getString("dropOffAddress"))) {
      Utils.Location dropOff = new Utils.Location();

      dropOff.address = rideSegment.getString("dropOffAddress");
      dropOff.place = rideSegment.getParseObject("dropOffPlace");
      // Drop-off coordinates are stored as a "to" map of latitude and longitude rather than a geo
      // point, and are rebuilt into a ParseGeoPoint; both values must be Doubles for the casts.
      if (rideSegment.getMap("to") != null) {
        dropOff.geoPoint = new ParseGeoPoint(
            (Double) rideSegment.getMap("to").get("latitude"),
            (Double) rideSegment.getMap("to").get("longitude"));
      }

      setDropoff(dropOff);
    }

    String notes = rideSegment.getString("notes");
    // A missing note becomes an empty string so setText clears any earlier text, and the watcher
    // then stores that empty string as notes.
    if (notes == null) {
      notes = "";
    }

    inputNote.setText(notes);
  }

  /**
   * Fetches the rider in the background; on an error or null result it returns without changing
   * the badge, hint or connection view. The badge shows only when the rider has non-empty special
   * instructions.
   */
  public void setRider(ParseObject riderSegment) {
    riderSegment.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
      @Override
      public void done(ParseObject object, ParseException e) {
        if (e != null || object == null) {
          return;
        }
        if (badgeView != null) {
          badgeView.setVisibility(TextUtils.isEmpty(Utils.specialInstructions(object)) ? GONE : VISIBLE);
        }
        inputNote.setHint("Add note for " + object.getString("firstName"));

        ((ConnectionView) btnToggle.findViewById(R.id.connectionView)).setData(new ConnectionView.DataBuilder().setConnection(object));
      }
    });
  }
}
