/*
 * Shows the signed-in user's children as toggle buttons, with an add button always placed last,
 * and turns the selected children into new ride segments. When a ride is known, a child starts
 * selected if one of the ride's segments has that child first and `Utils.isChildMine` accepts that
 * child. Pressing next builds one "Ride" object of type 1 per selected child, copies the ride's
 * pickup and drop-off fields into it, saves the batch through `RideUtils.saveAllSegmentsForRide`,
 * and then calls the listener's `next`. Skip calls `next` without saving. `setRide` rebuilds the
 * toggles, so the selection follows the current ride.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.RideUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A ActionPromptAddKids.
 */
public class ActionPromptAddKids extends FrameLayout
{
//==============================================================================================
// region Fields
//==============================================================================================
    LinearLayout kidsContainer;
    /**
     * Found inside `kidsContainer` once. `layoutKids` removes it with every other child and adds
     * it back at the end.
     */
    public View btnAdd;
    Utils.ActionPromptListener listener;
    ParseObject ride;
    /**
     * `layoutKids` clears and refills this group. The next button reads its selected toggles.
     */
    SelectionGroup kidsSelection = new SelectionGroup(true, true);

// endregion Fields

//==============================================================================================
// region Constructors
//==============================================================================================
    public ActionPromptAddKids(Context context)
    {
        super(context);
        inflateLayout();
    }

    public ActionPromptAddKids(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    public ActionPromptAddKids(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * The ride and listener are assigned before `inflateLayout`, so the first `layoutKids` call
     * already sees the ride's segments.
     */
    public ActionPromptAddKids(Context context, ParseObject ride, Utils.ActionPromptListener listener)
    {
        super(context);
        this.ride = ride;
        this.listener = listener;
        inflateLayout();
    }

// endregion Constructors

//==============================================================================================
// region Icon Subviews
//==============================================================================================
    void inflateLayout()
    {
        inflate(getContext(), R.layout.view_ride_action_add_kids, this);
        kidsContainer = (LinearLayout) findViewById(R.id.kidsContainer);
        // The reference is taken before `layoutKids` empties the container, because after that the
        // button is no longer in the view tree to be found.
        btnAdd = kidsContainer.findViewById(R.id.btnAdd);
        layoutKids();
        findViewById(R.id.btnSkip).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) listener.next();
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every new segment copies its address and place fields from the ride, so without
                // a ride the click is ignored.
                if (ride == null) return;

                List<ParseObject> segments = new ArrayList<>();
                // Each toggle's tag is the child object set in `layoutKids`, so every selected
                // toggle yields a segment holding just that child.
                for (ToggleButton t : kidsSelection.getAllSelected()) {
                    ParseObject newSeg = new ParseObject("Ride");
                    newSeg.put("type", 1);
                    newSeg.put("children", new ArrayList<ParseObject>() {{
                        add((ParseObject) t.getTag());
                    }});
                    // Only non-null fields are copied, so a field the ride lacks stays unset on
                    // the new segment rather than being stored as null.
                    if (ride.get("pickupAddress") != null) {
                        newSeg.put("pickupAddress", ride.get("pickupAddress"));
                    }
                    if (ride.get("from") != null) {
                        newSeg.put("from", ride.get("from"));
                    }
                    if (ride.get("pickupPlace") != null) {
                        newSeg.put("pickupPlace", ride.get("pickupPlace"));
                    }
                    if (ride.get("dropOffAddress") != null) {
                        newSeg.put("dropOffAddress", ride.get("dropOffAddress"));
                    }
                    if (ride.get("to") != null) {
                        newSeg.put("to", ride.get("to"));
                    }
                    if (ride.get("dropOffPlace") != null) {
                        newSeg.put("dropOffPlace", ride.get("dropOffPlace"));
                    }
                    segments.add(newSeg);
                }

                // With no child selected nothing is saved and `next` is not called, so the prompt
                // stays where it is.
                if (!segments.isEmpty()) {
                    Utils.showProgressDialog(getContext());
                    RideUtils.saveAllSegmentsForRide(segments, ride, new SaveCallback()
                    {
                        @Override
                        public void done(ParseException e)
                        {
                            // The dialog is hidden; the prompt advances only when the save succeeded.
                            Utils.hideProgressDialog(getContext());
                            // When `handleParseError` reports an error it returns true, and the
                            // early return keeps the prompt from advancing.
                            if (Utils.handleParseError(getContext(), e)) return;
                            if (listener != null) listener.next();
                        }
                    });
                }
            }
        });
    }

// endregion Icon Subviews

//==============================================================================================
// region Methods
//==============================================================================================
    public void setListener(Utils.ActionPromptListener listener)
    {
        this.listener = listener;
    }

    public void setRide(ParseObject ride)
    {
        this.ride = ride;
        layoutKids();
    }

    /**
     * Rebuilds the row from scratch each time, so calling it again does not duplicate toggles or
     * keep stale selections.
     */
    public void layoutKids()
    {
        kidsContainer.removeAllViews();
        kidsSelection.clear();
        List<ParseObject> kids = ParseUser.getCurrentUser().getList("children");
        // Narrows the ride's segments to those whose first child is one of the user's own, for the
        // preselection below.
        List<ParseObject> mySegments = Utils.filter(Utils.getSegmentsFromRide(ride), new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject parseObject) {
                List<ParseObject> children = parseObject.getList("children");
                return children != null && !children.isEmpty() && Utils.isChildMine(children.get(0));
            }
        });

        // When the user has no children list, the loop is skipped and the row holds only the add
        // button.
        if (kids != null) {
            ToggleButton v;
            ConnectionImageView img;
            LinearLayout.LayoutParams lp;
            int margin = Utils.dpToPix(getContext(), 5);

            for (final ParseObject kid : kids) {
                img = (ConnectionImageView) LayoutInflater.from(getContext()).inflate(R.layout.view_connection_circle, kidsContainer, false);
                // Each avatar is 35×35 dp, and its toggle gets 5 dp of padding on both sides.
                lp = new LinearLayout.LayoutParams(Utils.dpToPix(getContext(), 35), Utils.dpToPix(getContext(), 35));
                img.setLayoutParams(lp);
                img.setData(kid);

                v = new ToggleButton(getContext());
                v.setPadding(margin, 0, margin, 0);
                v.addView(img);
                v.setTag(kid);

                kidsSelection.add(v);

                // A child starts selected when any of the filtered segments has it as first child.
                // For example, a ride with a segment for child B preselects B only.
                v.setSelected(
                        Utils.contains(mySegments, new Predicate<ParseObject>() {
                            @Override
                            public boolean apply(ParseObject s) {
                                List<ParseObject> children = s.getList("children");
                                return children != null && !children.isEmpty() && Utils.areSameUser(kid, children.get(0));
                            }
                        })
                );

                kidsContainer.addView(v);
            }

            // The count is taken before `btnAdd` is added back, so it counts child toggles only.
            // Six children switch the container to start alignment; five keep its layout gravity.
            if (kidsContainer.getChildCount() > 5) {
                // `LayoutParams` resolves to `FrameLayout.LayoutParams` here, so the container
                // must sit directly in a `FrameLayout`.
                FrameLayout.LayoutParams clp = (LayoutParams) kidsContainer.getLayoutParams();
                clp.gravity = Gravity.LEFT | Gravity.START;
                kidsContainer.setLayoutParams(clp);
            }
        }
        // Added last so the add button always follows the children.
        kidsContainer.addView(btnAdd);
    }
// endregion Methods
}
