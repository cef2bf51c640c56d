/*
 * A vertical list of EditRideSegmentView rows, one per rider segment, tracking all segments and
 * the selected subset. addSegmentForChild creates a new "Ride" segment for a rider, filled from
 * defaults and the parent ride's date and time, unless one already exists; addSegment then adds
 * the row and wires its toggle to keep selectedSegments in step. getSelectedSegments and
 * getRemovedSegments split the list for saving, and serializeState snapshots each segment's
 * locations, notes and selection keyed by rider objectId. setRide and setDefaultLocations must be
 * called before addSegmentForChild to have any effect.
 */
package com.torratec.pogo.Controls.Rides;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SegmentContainer extends LinearLayout {
  Utils.Location defaultPickup;
  Utils.Location defaultDropoff;

  List<ParseObject> selectedSegments = new ArrayList<>();
  List<ParseObject> segments = new ArrayList<>();
  HashMap<String,Object> savedState;

  ParseObject ride;
  public void setRide(ParseObject ride) {
    this.ride = ride;
  }

  public SegmentContainer(Context context) {
    super(context);
  }

  public SegmentContainer(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SegmentContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SegmentContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setDefaultLocations(Utils.Location pickup, Utils.Location dropOff) {
    defaultPickup = pickup;
    defaultDropoff = dropOff;
  }

  public HashMap<String, Object> serializeState() {
    HashMap<String, Object> rval = new HashMap<>();

    // Entries are keyed by the first child's objectId, so a later segment for the same rider
    // replaces an earlier entry.
    for (ParseObject segment : segments) {
      HashMap<String, Object> segmentParams = new HashMap<>();

      if (!TextUtils.isEmpty(segment.getString("pickupAddress"))) {
        Utils.Location pickup = new Utils.Location();

        pickup.address = segment.getString("pickupAddress");
        pickup.place = segment.getParseObject("pickupPlace");
        pickup.geoPoint = segment.getParseGeoPoint("from");
        segmentParams.put("pickup", Utils.Location.serialize(pickup));
      }

      if (!TextUtils.isEmpty(segment.getString("dropOffAddress"))) {
        Utils.Location dropOff = new Utils.Location();

        dropOff.address = segment.getString("dropOffAddress");
        dropOff.place = segment.getParseObject("dropOffPlace");
        // Drop-off coordinates are read from the "to" map, the same way EditRideSegmentView loads
        // them.
        if (segment.getMap("to") != null) {
          dropOff.geoPoint = new ParseGeoPoint((Double) segment.getMap("to").get("latitude"), (Double) segment.getMap("to").get("longitude"));
        }
        segmentParams.put("dropoff", Utils.Location.serialize(dropOff));
      }

      // A missing note is stored as null rather than an empty string.
      segmentParams.put("notes", segment.getString("notes"));
      segmentParams.put("selected", selectedSegments.contains(segment));

      rval.put(segment.<ParseObject>getList("children").get(0).getObjectId(), segmentParams);
    }

    return rval;
  }

  /**
   * Returns the live list itself, so callers see later toggles and any change they make affects
   * this container.
   */
  public List<ParseObject> getSelectedSegments() {
    return selectedSegments;
  }

  public List<ParseObject> getRemovedSegments() {
    List<ParseObject> removedSegments = new ArrayList<>();

    for (ParseObject segment : segments) {
      // Only segments that already have an objectId count as removed; unsaved ones that were
      // deselected are simply dropped.
      if (segment.getObjectId() != null && !selectedSegments.contains(segment)) {
        removedSegments.add(segment);
      }
    }

    return removedSegments;
  }

  /**
   * Clears the rows and both lists but keeps the ride and the default locations.
   */
  public void clear() {
    removeAllViews();
    segments.clear();
    selectedSegments.clear();
  }

  public void addSegment(final ParseObject segment, boolean selected) {
    segments.add(segment);

    // A separator is added before every row except the first.
    if (segments.size() > 1) {
      LayoutInflater.from(getContext()).inflate(R.layout.view_separator_indented, SegmentContainer.this, true);
    }

    final EditRideSegmentView editRideSegmentView = new EditRideSegmentView(getContext());
    addView(editRideSegmentView);
    // setRideSegment must precede setSelected, which re-applies the locations to the segment; the
    // listener is attached afterwards, so the initial selection does not fire it and is recorded
    // by the check below instead.
    editRideSegmentView.setRideSegment(segment);
    editRideSegmentView.setSelected(selected);
    editRideSegmentView.setToggleListener(new EditRideSegmentView.ToggleListener() {
      @Override
      public void onToggle(View view) {
        if (view.isSelected()) {
          selectedSegments.add(((EditRideSegmentView) view).getRideSegment());
        }
        else {
          selectedSegments.remove(((EditRideSegmentView) view).getRideSegment());
        }
      }
    });

    if (selected) {
      // The contains check keeps a segment that is added selected more than once from being listed
      // twice.
      if (!selectedSegments.contains(segment)) {
        selectedSegments.add(segment);
      }
    }
  }

  /**
   * Returns null for a null rider and the existing segment unchanged when the rider already has
   * one, ignoring the location, note and selection arguments; otherwise builds, adds and returns a
   * new segment.
   */
  public ParseObject addSegmentForChild(final ParseObject rider, Utils.Location pickup, Utils.Location dropoff, String note, boolean selected) {
    if (rider == null) {
      return null;
    }

    ParseObject riderSegment = segmentForRider(rider);

    if (riderSegment != null) {
      return riderSegment;
    }

    riderSegment = new ParseObject("Ride");
    riderSegment.put("type", 1);
    riderSegment.put("children", new ArrayList<ParseObject>() {
      {
        add(rider);
      }
    });

    // Null arguments fall back to the defaults, which may themselves be null.
    if (pickup == null) {
      pickup = defaultPickup;
    }
    if (dropoff == null) {
      dropoff = defaultDropoff;
    }

    if (ride != null) {
      riderSegment.put("date", ride.getDate("date"));
      riderSegment.put("time", ride.getDate("time"));
      riderSegment.put("ride", ride);
    }

    Utils.setSegmentPickup(riderSegment, pickup);
    Utils.setSegmentDropoff(riderSegment, dropoff);
    Utils.setSegmentNotes(riderSegment, note);

    addSegment(riderSegment, selected);

    return riderSegment;
  }

  public ParseObject segmentForRider(final ParseObject rider) {
    return Utils.find(segments, new Predicate<ParseObject>() {
      @Override
      public boolean apply(ParseObject segment) {
        List<ParseObject> children = segment.getList("children");
        // Identity is checked first, so a rider object without an objectId still matches its own
        // segment; otherwise objectIds are compared.
        return children != null && !children.isEmpty() && (children.get(0) == rider || children.get(0).getObjectId().equals(rider.getObjectId()));
      }
    });
  }
}
