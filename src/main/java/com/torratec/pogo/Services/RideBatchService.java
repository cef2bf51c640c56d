/*
 * Creates copies of an existing ride for extra dates. The intent extras supply the ride id, the
 * dates, the invited connection ids, an optional message and an offer flag. The source ride is
 * loaded through GetRideData. For each additional date, a new ride is saved and its segments are
 * copied and saved; OfferRide is called if the flag is set, invitations go out without push, and
 * the message is posted. When all copies are done, a local broadcast with ACTION_RIDES_CREATED is
 * sent; a ParseException stops the batch and no broadcast is sent.
 */
package com.torratec.pogo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RideBatchService extends IntentService {

    /**
     * The action receivers register for to learn that the batch has finished.
     */
    public static final String ACTION_RIDES_CREATED = "rides_created";

    public RideBatchService() {
        super("RideBatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final Bundle extras = intent.getExtras();
        if(extras == null)
            return;

        String rideId = extras.getString("rideId");
        ArrayList<String> invites = (ArrayList) extras.getSerializable("invites");
        ArrayList<Date> dates = (ArrayList) extras.getSerializable("dates");
        String rideMessage = extras.getString("rideMessage", "");
        boolean isOffer = extras.getBoolean("isOffer");

        try {
            final String currentRideId = rideId;
            HashMap<String, Object> dictionary = (HashMap) ParseCloud.callFunction("GetRideData", new HashMap<String, Object>() {{
                put("objectId", currentRideId);
            }});
            ParseObject firstRide =  (ParseObject) dictionary.get("ride");
            List<ParseObject> segments = Utils.getSegmentsFromRide(firstRide);

            // Runs from the last date down to index 1, so dates.get(0) never gets a copy. With
            // three dates, copies are made for index 2 and then index 1.
            for(int i = dates.size() - 1; i > 0; i--) {
                ParseObject ride = copyRide(firstRide);
                ride.put("date", dates.get(i));
                // Saved before the segments point to it and before its objectId is used by the
                // offer, invite and message steps.
                ride.save();

                // Each new copy gets its own copies of the segments.
                List<ParseObject> copies = new ArrayList<>();
                for(ParseObject original : segments) {
                    ParseObject segment = Utils.copySegment(original);
                    copies.add(segment);
                    // Segments keep their own time unless the new ride has one, while the date and
                    // the ride pointer always follow the new ride.
                    if(ride.getDate("time") != null)
                        segment.put("time", ride.getDate("time"));
                    segment.put("date", ride.getDate("date"));
                    segment.put("ride", ride);
                }

                // All segment copies are saved in one batch call, which is skipped when the ride
                // has no segments.
                if(!copies.isEmpty())
                    ParseObject.saveAll(copies);

                if(isOffer) {
                    int retryCount = 0;
                    // offerDrive runs before the counter is checked, so a ride that keeps failing
                    // gets six calls with five 100 ms pauses. Success on any call ends the loop.
                    while (!offerDrive(ride) && retryCount < 5) {
                        retryCount++;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(!invites.isEmpty()) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("objectId", ride.getObjectId());
                    data.put("connections", invites);
                    // Invitations for every copy are sent with noPush set.
                    data.put("noPush", true);
                    ParseCloud.callFunction("InviteToRide", data);
                }

                if(!TextUtils.isEmpty(rideMessage)) {
                    //Send message
                    ParseObject msg = new ParseObject("Message");
                    msg.put("message", rideMessage);

                    final ParseObject inRide = ride;
                    msg.put("to", new ArrayList<ParseObject>() {{
                        add(inRide);
                    }});
                    // Saved in the background, so a failure here does not stop the batch.
                    msg.saveInBackground();
                }

                Log.d("BATCH RIDES: ", "RIDE CREATED");
            }

            Intent batchIntent = new Intent("com.torratec.batchridescomplete");
            // setAction replaces the action given to the constructor, so receivers must filter on
            // "rides_created".
            batchIntent.setAction(ACTION_RIDES_CREATED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(batchIntent);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls OfferRide for the ride and returns true on success. A ParseException is logged and
     * turned into false so the caller can retry.
     */
    boolean offerDrive(ParseObject ride) {
        try {
            final ParseObject currentRide = ride;
            ParseCloud.callFunction("OfferRide", new HashMap<String, Object>(){{
                put("objectId", currentRide.getObjectId());
            }});
        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("BATCH RIDES: ", "OFFER ERROR");
            return false;
        }

        return true;
    }

    /**
     * Builds an unsaved Ride with only the listed fields copied, skipping null ones. The date is
     * left for the caller to set.
     */
    ParseObject copyRide(ParseObject source) {
        ParseObject ride = ParseObject.create("Ride");
        List<String> fieldsToCopy = new ArrayList<>();
        fieldsToCopy.add("title");
        fieldsToCopy.add("time");
        fieldsToCopy.add("pickupAddress");
        fieldsToCopy.add("from");
        fieldsToCopy.add("pickupPlace");
        fieldsToCopy.add("dropOffAddress");
        fieldsToCopy.add("to");
        fieldsToCopy.add("dropOffPlace");
        fieldsToCopy.add("isPickup");

        for(String field : fieldsToCopy) {
            if(source.get(field) != null)
                ride.put(field, source.get(field));
        }

        return ride;
    }
}
