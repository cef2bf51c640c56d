/*
 * Lets a driver choose which pending segments of a ride to offer to drive, then sends one
 * background cloud call per chosen segment and can also mark the ride as full. onCreateView builds
 * a row for each segment whose status is 0, selects every such row up front, and keeps
 * selectedSegments in step as rows are toggled. All three action buttons end in
 * offerRidesAndDismiss, which reads selectedSegments and shouldCloseRide, starts the calls and
 * hands dismissal to the progress dialog's completion handler.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.RideDetailsSegmentView;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OfferRideDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener {

    /**
     * Must be set through setRide before the view is created, because onCreateView reads the
     * ride's segments. It is cached across recreation.
     */
    ParseObject ride;
    NavigationBar navBar;
    LinearLayout segmentsContainer;

    /**
     * Segments to offer, kept unique by objectId through addSelected and removeSelected; it starts
     * filled with every pending segment shown.
     */
    List<ParseObject> selectedSegments = new ArrayList<>();
    /**
     * Read by offerRidesAndDismiss; the two toggle buttons set it, while Done sends whatever value
     * it already holds, false unless a toggle set it first.
     */
    boolean shouldCloseRide = false;

    public void setRide(ParseObject ride) {
        this.ride = ride;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cache returns a string key that onCreateView reads back under the same "cacheId"
        // name.
        outState.putString("cacheId", MyApplication.cacheParseObject(ride));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.dialog_offer_drive, container, false);
        // On a fresh start the ride given to setRide is used as is; after recreation it is
        // replaced by the cached copy.
        if (savedInstanceState != null)
            ride = MyApplication.getCachedParseObject(savedInstanceState.getString("cacheId"));

        //region Nav bar..
        navBar = (NavigationBar) fragment.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        navBar.btnRight.setText("Done");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offerRidesAndDismiss();
            }
        });
        navBar.lblTitle.setText("Offer Ride");
        //endregion

        View offerToggles = fragment.findViewById(R.id.riderManagementDriver);
        Button btnCloseRide = (Button) offerToggles.findViewById(R.id.btn1);
        btnCloseRide.setText("Mark Ride As Full");
        btnCloseRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldCloseRide = true;
                offerRidesAndDismiss();
            }
        });
        Button btnOpenRide = (Button) offerToggles.findViewById(R.id.btn2);
        btnOpenRide.setText("Keep Ride Open");
        btnOpenRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldCloseRide = false;
                offerRidesAndDismiss();
            }
        });

        //region Create table.
        List<ParseObject> segments = Utils.getSegmentsFromRide(ride);
        segmentsContainer = (LinearLayout) fragment.findViewById(R.id.segmentsContainer);
        for (final ParseObject segment : segments) {
            // Only segments still waiting for a driver can be offered
            if (segment.getInt("status") == 0) {
                final RideDetailsSegmentView segmentView = new RideDetailsSegmentView(getContext());
                segmentView.populateWithData(segment);
                segmentView.btnAction.setEnabled(true);
                segmentView.btnAction.findViewById(R.id.approve).setVisibility(View.GONE);
                segmentView.btnAction.findViewById(R.id.approved).setVisibility(View.VISIBLE);
                // Rows begin selected and are added to the selection at once, so pressing Done
                // without touching a row offers every pending segment.
                segmentView.setSelected(true);
                addSelected(segment);

                segmentsContainer.addView(segmentView);
                segmentView.btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's own selected flag is the toggle state; the approve and
                        // approved icons and the list entry follow it, so the three stay
                        // consistent.
                        v.setSelected(!v.isSelected());
                        v.findViewById(R.id.approve).setVisibility(v.isSelected() ? View.GONE : View.VISIBLE);
                        v.findViewById(R.id.approved).setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                        if (v
                                .isSelected())
                            addSelected(segment);
                        else
                            removeSelected(segment);
                    }
                });
            }
        }
        //endregion

        return fragment;
    }

    /**
     * Segment rows are toggled by their own button listeners, so item clicks need no handling
     * here.
     */
    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
    }

    void addSelected(ParseObject segment) {
        // Matching is by objectId rather than by reference, so a second add of the same segment is
        // ignored.
        for (ParseObject seg : selectedSegments)
            if (seg.getObjectId().equals(segment.getObjectId()))
                return;
        selectedSegments.add(segment);
    }

    void removeSelected(ParseObject segment) {
        for (int i = 0; i < selectedSegments.size(); i++) {
            ParseObject seg = selectedSegments.get(i);
            if (seg.getObjectId().equals(segment.getObjectId())) {
                selectedSegments.remove(i);
                // Stepping back after a removal keeps the next entry from being skipped: removing
                // A from [A, B] at i = 0 leaves B at index 0, and i goes to -1, then back to 0 to
                // check it.
                i--;
            }
        }
    }

    void offerRidesAndDismiss() {
        // With nothing selected, an alert asks the driver to confirm riders and the dialog stays
        // open; no call is made.
        if (selectedSegments.isEmpty()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Confirm Riders")
                    .setMessage("Please confirm the riders you can drive.")
                    .setPositiveButton("Ok", null)
                    .show();
            return;
        }

        // This opening show carries the handler that dismisses the dialog, and the hide at the end
        // pairs with it; each background call below gets its own show/hide pair.
        showProgressDialog(new OnCompletionHandler() { @Override public void onComplete() {
            dismiss();
        } });

        // One OfferRide call per segment, keyed only by that segment's objectId; the calls run in
        // parallel and none waits for another.
        for (final ParseObject segment : selectedSegments) {
            showProgressDialog();
            ParseCloud.callFunctionInBackground("OfferRide", new HashMap<String, Object>() {{
                put("objectId", segment.getObjectId());
            }}, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    // Errors are reported through Utils, but the hide still runs, so a failing
                    // call doesn't leave its progress show unmatched.
                    Utils.handleParseError(getContext(), e);

                    hideProgressDialog();
                }
            });
        }

        if (shouldCloseRide) {
            showProgressDialog();
            // Marks the whole ride as full, keyed by the ride's objectId rather than a segment's;
            // it runs alongside the OfferRide calls.
            ParseCloud.callFunctionInBackground("RideSetFull", new HashMap<String, Object>() {{
                put("objectId", ride.getObjectId());
                put("full", true);
            }}, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    Utils.handleParseError(getContext(), e);

                    hideProgressDialog();
                }
            });
        }

        // Runs straight after the calls are started, not after they finish, and balances the
        // opening show.
        hideProgressDialog();
    }
}
