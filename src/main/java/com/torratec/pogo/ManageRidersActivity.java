/*
 * Lets the current user choose which of their children ride on one ride, with pickup, dropoff and
 * notes for each. On every start, fetchData loads the ride through a cloud function and the user's
 * children through a query. Once both are in, it rebuilds the segment list, reapplying any
 * per-child state saved before. Save validates locations, writes the selected segments, then
 * deletes the removed ones, and closes the screen only if nothing failed. Paired progress-dialog
 * calls sequence the async work, and completion handlers run once the dialog closes.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.Rides.SegmentContainer;
import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageRidersActivity extends BaseActivity {

    /**
     * Read from the intent extras and sent as objectId to the GetRideData cloud function.
     */
    String rideId;
    ParseObject ride;
    
    SegmentContainer segmentContainer;
    /**
     * Per-child state keyed by child objectId. Each value is a map with "pickup", "dropoff",
     * "notes" and "selected". It is filled from the saved bundle or from the container, and
     * consumed by fetchData.
     */
    HashMap<String, Object> segmentStates = new HashMap<>();
    List<String> selectedIds;
    /**
     * Set by either failing callback; it stops the completion handler from closing the screen.
     */
    boolean saveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_riders);
        NavigationBar nb = (NavigationBar)findViewById(R.id.navBar);
        
        if (getIntent().getExtras() != null) {
            rideId = getIntent().getExtras().getString("rideId");
        }
        
        nb.lblTitle.setText("Manage Riders");
        nb.btnLeft.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }});
        nb.btnRight.setText("Save");
        nb.btnRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Validation runs before any network call, so an invalid set writes nothing.
                if (!Utils.assertSegmentLocations(segmentContainer.getSelectedSegments())) {
                    new AlertDialog.Builder(ManageRidersActivity.this).setTitle("Invalid locations?").setMessage("Please add pickup and dropoff locations for all riders.").setPositiveButton("Ok",null).show();
                    return;
                }

                // Close the screen once all pending saves and deletes have succeeded
                saveFailed = false;
                showProgressDialog(new OnCompletionHandler(){
                    @Override
                    public void onComplete() {
                        if (!saveFailed && !isDestroyed() && !isFinishing()) finish();
                    }});
                // The deletes run once the saves are done: a saved segment's ride still lists the
                // removed segments, so the save writes them too and fails (Object not found) on one
                // already deleted.
                final List removedSegments = segmentContainer.getRemovedSegments();
                List selectedSegments = segmentContainer.getSelectedSegments();
                // Each request is wrapped in a show/hide pair. The outer show at the handler and
                // the hide after the call keep the dialog open until every nested callback has
                // hidden it; only then does the handler run.
                showProgressDialog();
                ParseObject.saveAllInBackground(selectedSegments,new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // handleParseError returns true for a failed save, which skips the deletes
                        // and keeps the screen open.
                        if (Utils.handleParseError(ManageRidersActivity.this,e)) {
                            saveFailed = true;
                        } else if (!removedSegments.isEmpty()) {
                            // Shown before the outer hide below, so the dialog and its handler
                            // wait for the delete too.
                            showProgressDialog();
                            ParseObject.deleteAllInBackground(removedSegments, new DeleteCallback(){
                                @Override
                                public void done(ParseException e) {
                                    if (Utils.handleParseError(ManageRidersActivity.this,e)) saveFailed = true;
                                    hideProgressDialog();
                                }});
                        }
                        hideProgressDialog();
                    }});
                hideProgressDialog();
            }});
        
        segmentContainer = (SegmentContainer)findViewById(R.id.segmentsContainer);
        // Restores edits made before recreation. fetchData applies them once the data arrives.
        if (savedInstanceState != null && savedInstanceState.containsKey("segmentStates")) {
            segmentStates = (HashMap<String, Object>)savedInstanceState.getSerializable("segmentStates");
        }
        
        findViewById(R.id.btnAddChild).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ManageRidersActivity.this,AddEditChildActivity.class);
                startActivity(i);
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Snapshot of the container's current per-child edits, in the same shape fetchData reads
        // back.
        outState.putSerializable("segmentStates", segmentContainer.serializeState());
    }    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Refetches on every start, for example after returning from AddEditChildActivity, so a
    	// newly added child appears.
    	fetchData();
    }
    
    void fetchData() {
        final List<ParseObject> children = new ArrayList<>();
        
        // Populate the segments once both the ride and the children have been loaded
        showProgressDialog(new OnCompletionHandler(){
            @Override
            public void onComplete() {
                // The container's live state overrides restored entries with the same child id, so
                // unsaved edits survive a refetch.
                segmentStates.putAll(segmentContainer.serializeState());
                segmentContainer.clear();
                for (ParseObject segment : Utils.getMySegmentsFromRide(ride)) {
                    boolean selected = true;
                    // A segment with no children keeps its server values and starts selected.
                    if (segment.getList("children") != null && !segment.getList("children").isEmpty()) {
                    	ParseObject child = (ParseObject)segment.getList("children").get(0);
                    	// State is matched by the segment's first child only.
                    	if (segmentStates.containsKey(child.getObjectId())) {
                    		HashMap<String, Object> state = (HashMap<String, Object>)segmentStates.get(child.getObjectId());
                    		Utils.setSegmentPickup(segment, Utils.Location.deserialize((HashMap<String, Object>)state.get("pickup")));
                    		Utils.setSegmentDropoff(segment, Utils.Location.deserialize((HashMap<String, Object>)state.get("dropoff")));
                    		Utils.setSegmentNotes(segment, (String)state.get("notes"));
                        	selected = (Boolean)state.get("selected");
                    	}
                    }
                    segmentContainer.addSegment(segment, selected);
                }
                
                for(ParseObject child : children) {
                	Utils.Location pickup;
                	Utils.Location dropoff;
                	boolean selected;
                	
                	// A child with no saved state starts unselected, with no pickup or dropoff.
                	if (segmentStates.containsKey(child.getObjectId())) {
                		HashMap<String, Object> state = (HashMap<String, Object>)segmentStates.get(child.getObjectId());
                		pickup = Utils.Location.deserialize((HashMap<String, Object>)state.get("pickup"));
                		dropoff = Utils.Location.deserialize((HashMap<String, Object>)state.get("dropoff"));
                		selected = (Boolean)state.get("selected");
                	} else {
                		pickup = null;
                		dropoff = null;
                		selected = false;
                	}
                	segmentContainer.addSegmentForChild(child,pickup,dropoff,null,selected);
                }
                // Saved state is applied once. Later refetches take it from the container.
                segmentStates.clear();
            }
        });
        
        showProgressDialog();
        // Anonymous HashMap subclass; it holds the single objectId parameter.
        HashMap<String, Object> params = new HashMap<String, Object>(){{put("objectId",rideId);}};
        ParseCloud.callFunctionInBackground("GetRideData", params, new FunctionCallback<Object>(){
            @Override
            public void done(Object o, ParseException e) {
                if (!Utils.handleParseError(ManageRidersActivity.this,e)) {
                    // The cloud function's result is read as a map, and its "ride" entry is the
                    // ride object.
                    ride = (ParseObject) ((HashMap<String, Object>)o).get("ride");
                    segmentContainer.setRide(ride);
                }
                hideProgressDialog();
            }});
        
        showProgressDialog();
        children.clear();
        ParseQuery<ParseObject> childrenQuery = ParseQuery.getQuery("Child");
        childrenQuery.whereEqualTo("parents", ParseUser.getCurrentUser());
        childrenQuery.orderByAscending("createdAt");
        childrenQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
            	// On an error the list stays empty, so only the ride's own segments are shown.
            	if (!Utils.handleParseError(ManageRidersActivity.this,e)) children.addAll(list);
            	hideProgressDialog();
            }});
        // Balances the show that registered the completion handler at the top of this method.
        hideProgressDialog();
    }
}
