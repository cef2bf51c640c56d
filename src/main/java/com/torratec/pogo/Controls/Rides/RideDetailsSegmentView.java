/*
 * A read-only card for one rider's ride segment showing the rider's name and connection image, the
 * parent's public user, an address-only JourneyView, combined notes, and an approve or approved
 * action that follows the segment status. Tapping the rider row toggles the expanded section,
 * which starts hidden; expand only ever opens it. getRide returns null until populateWithData has
 * run.
 */
package com.torratec.pogo.Controls.Rides;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.UserView;

public class RideDetailsSegmentView extends FrameLayout {
  ConnectionImageView imgConnection;
  TextView lblName;
  JourneyView journeyView;
  TextView lblNotes;

  public View btnAction;
  View expandedView;

  UserView parentView;
  View notesContainer;
  View riderView;

  ParseObject segment;

  public RideDetailsSegmentView(Context context) {
    super(context);
    inflateLayout();
  }

  public RideDetailsSegmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout();
  }

  public RideDetailsSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout();
  }

  public void expand() {
    expandedView.setVisibility(VISIBLE);
  }

  public boolean isExpanded() {
    return expandedView.getVisibility() == VISIBLE;
  }

  void inflateLayout() {
    inflate(getContext(), R.layout.view_ride_details_segment, this);

    riderView = findViewById(R.id.riderView);
    riderView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        expandedView.setVisibility(expandedView.getVisibility() == VISIBLE ? GONE : VISIBLE);
      }
    });

    imgConnection = (ConnectionImageView) findViewById(R.id.imgConnection);
    journeyView = (JourneyView) findViewById(R.id.journeyView);
    btnAction = findViewById(R.id.btnAction);

    expandedView = findViewById(R.id.expandedView);
    expandedView.setVisibility(View.GONE);

    notesContainer = findViewById(R.id.noteContainer);
    lblNotes = (TextView) notesContainer.findViewById(R.id.lblNotes);
    parentView = (UserView) findViewById(R.id.parentView);
    lblName = (TextView) findViewById(R.id.lblName);
  }

  public ParseObject getRide() {
    return segment;
  }

  public void populateWithData(ParseObject rideSegment) {
    segment = rideSegment;
    // The rider is the first entry of children, so the list must be present and non-empty.
    ParseObject rider = segment.<ParseObject>getList("children").get(0);
    ParseObject parent = segment.getParseObject("parent");

    if (parent == null) {
      parentView.setParseObject(null);
    }
    else {
      parentView.setParseObject(parent.getParseObject("publicUser"));
    }
    // The "Parent" caption is set even when there is no parent and the user view is cleared.
    parentView.setDetails("Parent");

    lblName.setText(Utils.fullName(rider));

    imgConnection.setData(rider);

    // Set before populating so the journey labels carry only address names, without prefixes or
    // times.
    journeyView.setAddressOnly(true);
    journeyView.populateWithData(rideSegment);

    String notes = segment.getString("notes");

    String specialInstructions = Utils.specialInstructions(rider);

    // A newline is added only when both parts exist, so the special instructions start on their
    // own line: notes "Gate code" and instructions "Allergy" become "Gate code" then "Allergy"
    // below it in red.
    if (!TextUtils.isEmpty(notes) && !TextUtils.isEmpty(specialInstructions)) {
      notes += "\n";
    }

    AttributedString attributedString = new AttributedString();

    if (!TextUtils.isEmpty(notes)) {
      attributedString.append(notes);
    }
    if (!TextUtils.isEmpty(specialInstructions)) {
      attributedString.append(specialInstructions, ContextCompat.getColor(getContext(), R.color.colorRed));
    }

    // Hidden when both parts are empty; the old label text is left in place then but cannot be
    // seen.
    notesContainer.setVisibility(attributedString.length() == 0 ? GONE : VISIBLE);
    if (attributedString.length() != 0) {
      lblNotes.setText(attributedString);
    }

    // Status 0 shows the approve state and enables the button; any other status shows approved and
    // disables it.
    btnAction.findViewById(R.id.approve).setVisibility(segment.getInt("status") == 0 ? VISIBLE : GONE);
    btnAction.findViewById(R.id.approved).setVisibility(segment.getInt("status") != 0 ? VISIBLE : GONE);

    btnAction.setEnabled(segment.getInt("status") == 0);
  }
}
