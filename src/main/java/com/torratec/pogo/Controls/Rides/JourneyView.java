/*
 * Renders a ride segment's pickup and drop-off as a vertical list of waypoint rows inside
 * tripLayout, and hides itself when neither address is set. Each row gets a start or end icon and
 * a label built from the address name, optionally prefixed with "Pickup at" or "Drop-off at" and
 * followed by the segment time. setAddressOnly must be called before populateWithData to matter,
 * since the flag is read only while the labels are built.
 */
package com.torratec.pogo.Controls.Rides;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.parse.ParseObject;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.WaypointView;

public class JourneyView extends FrameLayout {
  LinearLayout tripLayout;
  /**
   * False by default, giving prefixed labels with a time; true shows the bare address names.
   */
  boolean addressOnly = false;

  public JourneyView(Context context) {
    super(context);
    inflateLayout();
  }

  public JourneyView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout();
  }

  public JourneyView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout();
  }

  void setAddressOnly(boolean addressOnly) {
    this.addressOnly = addressOnly;
  }

  void inflateLayout() {
    inflate(getContext(), R.layout.view_journey, this);

    tripLayout = (LinearLayout) findViewById(R.id.tripLayout);
  }

  public void populateWithData(ParseObject rideSegment) {
    setVisibility(TextUtils.isEmpty(rideSegment.getString("pickupAddress")) && TextUtils.isEmpty(rideSegment.getString("dropOffAddress")) ? GONE : VISIBLE);

    // Cleared first so repeated calls replace the rows instead of appending to them.
    tripLayout.removeAllViews();

    // Picks which single row carries the time: the pickup row when true, the drop-off row when
    // false. With isPickup false and both addresses set, the labels read "Pickup at A" and
    // "Drop-off at B" followed by the friendly time.
    boolean isPickup = rideSegment.getBoolean("isPickup");

    if (!TextUtils.isEmpty(rideSegment.getString("pickupAddress"))) {
      WaypointView view = createWaypoint();
      tripLayout.addView(view);

      // Individual pickup - Pickup at [[address]] [[time]]
      // Consolidated pickup - Pickup at [[address]]
      AttributedString detailString = new AttributedString();

      if (!addressOnly) {
        detailString.append("Pickup at ");
      }

      // The address name is shown in the colorBlack resource color, set apart from the plain
      // prefix.
      detailString.append(Utils.addressName(rideSegment.getString("pickupAddress")), ContextCompat.getColor(getContext(), R.color.colorBlack));

      if (!addressOnly && isPickup) {
        detailString.append(" " + Utils.friendlyTime(rideSegment.getDate("time")));
      }
      view.title.setText(detailString);
      view.icon.setBackgroundResource(R.drawable.waypoint_start);
    }

    // A spacer goes in only when both rows exist, so a single row has no gap.
    if (!TextUtils.isEmpty(rideSegment.getString("dropOffAddress")) && !TextUtils.isEmpty(rideSegment.getString("pickupAddress"))) {
      tripLayout.addView(getSpacer());
    }

    if (!TextUtils.isEmpty(rideSegment.getString("dropOffAddress"))) {
      WaypointView view = createWaypoint();
      tripLayout.addView(view);

      // Individual dropoff - Drop-off at [[address]] [[time]]
      // Consolidated dropoff - Drop-off at [[address]]
      AttributedString detailString = new AttributedString();

      if (!addressOnly) {
        detailString.append("Drop-off at ");
      }

      detailString.append(Utils.addressName(rideSegment.getString("dropOffAddress")), ContextCompat.getColor(getContext(), R.color.colorBlack));

      if (!addressOnly && !isPickup) {
        detailString.append(" " + Utils.friendlyTime(rideSegment.getDate("time")));
      }
      view.title.setText(detailString);
      view.icon.setBackgroundResource(R.drawable.waypoint_end);
    }
  }

  View getSpacer() {
    View spacer = new View(getContext());
    // Full width and 10 dp tall, converted to pixels for the current display.
    spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPix(getContext(), 10)));
    return spacer;
  }

  WaypointView createWaypoint() {
    return new WaypointView(getContext());
  }
}
