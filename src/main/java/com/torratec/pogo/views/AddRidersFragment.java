/*
 * Lets the user pick which of their children ride, with one editable segment row per child, then
 * ask for the ride. `onStart` loads the user's "Child" objects oldest first, and `setupSegments`
 * builds a row for each, backed by a type-1 "Ride" segment holding that child. Toggling a row
 * moves its segment between `addedSegments` and `removedSegments`. The request button stays
 * enabled only while `addedSegments` is non-empty, and it sends "request_ride" to the listener.
 * The caller then reads `getSegments` and `getNote`. Both sets are fields, so segment objects and
 * their selection survive when `onStart` runs again and rebuilds the rows.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.EditRideSegmentView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.MessageListener;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A AddRidersFragment.
 */
public class AddRidersFragment extends Fragment
{
//==============================================================================================
// region Fields
//==============================================================================================
    LinearLayout segmentsContainer;
    EditText inputNote;
    View btnRequest;
    List<ParseObject> children;

    /**
     * The code adds a segment to one set while removing it from the other. Selected segments end
     * up in `addedSegments`, and unselected ones wait in `removedSegments` so the same object is
     * reused if the child is picked again.
     */
    Set<ParseObject> addedSegments = new HashSet<>();
    Set<ParseObject> removedSegments = new HashSet<>();

    MessageListener listener;
    /**
     * Passed to every row as its shared pickup and drop-off, so `setParams` must be called before
     * `setupSegments` builds the rows.
     */
    Utils.Location pickup, dropoff;

// endregion Fields

//==============================================================================================
// region Getters
//==============================================================================================
    public List<ParseObject> getSegments()
    {
        // Returns a new list, so callers can change it without touching the set. The order is
        // whatever the `HashSet` iterates in.
        return new ArrayList<>(addedSegments);
    }

    public String getNote()
    {
        return inputNote.getText().toString();
    }

// endregion Getters

//==============================================================================================
// region Override
//==============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_add_riders, container, false);

        NavigationBar nav = (NavigationBar) v.findViewById(R.id.navBar);
        nav.lblTitle.setText("Add your riders");
        nav.btnLeft.setIcon(R.drawable.back);
        nav.btnRight.setVisibility(View.INVISIBLE);
        nav.btnLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });


        segmentsContainer = (LinearLayout) v.findViewById(R.id.segmentsContainer);
        inputNote = (EditText) v.findViewById(R.id.inputNote);
        btnRequest = v.findViewById(R.id.btnRequest);
        // Stays disabled until `checkValid` finds at least one selected segment.
        btnRequest.setEnabled(false);
        btnRequest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is not null-checked, so `setListener` must have been called before
                // the button can be pressed.
                listener.message("request_ride");
            }
        });

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Utils.showProgressDialog(getContext());
        ParseQuery.getQuery("Child")
                .whereEqualTo("parents", ParseUser.getCurrentUser())
                .orderByAscending("createdAt")
                .findInBackground(new FindCallback<ParseObject>()
                {
                    @Override
                    public void done(List<ParseObject> list, ParseException e)
                    {
                        // A failed query is treated as no children, so `setupSegments` still runs,
                        // builds no rows, and the progress dialog is still hidden.
                        if (e == null) children = list;
                        else children = new ArrayList<>();
                        setupSegments();
                        Utils.hideProgressDialog(getContext());
                    }
                });
    }

// endregion Override

//==============================================================================================
// region Methods
//==============================================================================================
    public void setParams(Utils.Location pickup, Utils.Location dropoff)
    {
        this.pickup = pickup;
        this.dropoff = dropoff;
    }

    public void setListener(MessageListener listener)
    {
        this.listener = listener;
    }

    /**
     * Finds the child's segment in `addedSegments`, then in `removedSegments`. Only when neither
     * has one does it create a new segment, placed in `removedSegments`. Then it moves the segment
     * to the set given by `add`. For example, child A with `add` true on the first call gets a new
     * segment that ends in `addedSegments` only. Returns null for a null child.
     */
    ParseObject addSegmentForChild(final ParseObject child, boolean add)
    {
        if (child == null) return null;
        ParseObject s = segmentForRider(addedSegments, child);
        if (s == null) s = segmentForRider(removedSegments, child);
        if (s == null) {
            s = new ParseObject("Ride");
            s.put("type", 1);
            //noinspection serial
            s.put("children", new ArrayList<ParseObject>() {{ add(child); }});
            removedSegments.add(s);
        }
        if (add) {
            addedSegments.add(s);
            removedSegments.remove(s);
        } else {
            addedSegments.remove(s);
            removedSegments.add(s);
        }
        return s;
    }

    void setupSegments()
    {
        // Only the row views are discarded. The segment objects stay in the two sets, so a rebuilt
        // row keeps its earlier selection.
        segmentsContainer.removeAllViews();
        ParseObject s;
        boolean selected;
        for (int i = 0; i < children.size(); i++) {
            final ParseObject kid = children.get(i);
            s = segmentForRider(addedSegments, kid);
            // Selection is decided by membership in `addedSegments` alone, before the fallback
            // lookup below replaces `s`.
            selected = s != null;
            if (s == null) s = segmentForRider(removedSegments, kid);
            if (s == null) {
                s = new ParseObject("Ride");
                s.put("type", 1);
                //noinspection serial
                s.put("children", new ArrayList<ParseObject>() {{ add(kid); }});
                removedSegments.add(s);
            }

            EditRideSegmentView v = new EditRideSegmentView(getContext());
            segmentsContainer.addView(v);
            v.setRideSegment(s);
            v.setSharedPickup(pickup);
            v.setSharedDropoff(dropoff);
            v.setSelected(selected);
            v.setToggleListener(new EditRideSegmentView.ToggleListener()
            {
                @Override
                public void onToggle(View ride)
                {
                    // The row's selected state has already flipped by this point, so the segment
                    // moves to the set that matches it, and then the button is re-checked.
                    if (ride.isSelected()) {
                        addedSegments.add(((EditRideSegmentView) ride).getRideSegment());
                        removedSegments.remove(((EditRideSegmentView) ride).getRideSegment());
                    } else {
                        addedSegments.remove(((EditRideSegmentView) ride).getRideSegment());
                        removedSegments.add(((EditRideSegmentView) ride).getRideSegment());
                    }
                    checkValid();
                }
            });

            // Separators go only between rows. Three children give two separators.
            if (i < children.size() - 1)
                LayoutInflater.from(getContext()).inflate(R.layout.view_separator_indented, segmentsContainer, true);
        }
        checkValid();
    }

    public void checkValid()
    {
        // Enabled as soon as one segment is selected. An empty children list leaves it disabled
        // unless segments selected earlier remain.
        btnRequest.setEnabled(!addedSegments.isEmpty());
    }

// endregion Methods

//==============================================================================================
// region Static Helpers
//==============================================================================================
    public static ParseObject segmentForRider(Collection<ParseObject> segments, final ParseObject rider)
    {
        // Returns the first segment whose first child is the same instance as `rider` or has an
        // equal `objectId`. Segments with no children never match, and null means none was found.
        return Utils.find(segments, new Predicate<ParseObject>()
        {
            @Override
            public boolean apply(ParseObject segment)
            {
                List<ParseObject> riders = segment.getList("children");
                return riders != null && !riders.isEmpty() && (riders.get(0) == rider
                    || riders.get(0).getObjectId().equals(rider.getObjectId()));
            }
        });
    }

    /**
     * Compares by `objectId` only, and segments whose id is null or empty never match, so an
     * unsaved segment is never reported as contained.
     */
    public static boolean containsSegment(Collection<ParseObject> segments, final ParseObject segment)
    {
        return Utils.find(segments, new Predicate<ParseObject>()
        {
            @Override
            public boolean apply(ParseObject s)
            {
                return
                    !TextUtils.isEmpty(s.getObjectId())
                    && s.getObjectId().equals(segment.getObjectId());
            }
        }) != null;
    }
// endregion Static Helpers
}
