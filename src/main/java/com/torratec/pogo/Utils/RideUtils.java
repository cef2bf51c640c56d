/*
 * Saves a ride and its follow-up work to a Parse backend, with every step running asynchronously.
 * saveRide saves the ride first and does the rest from that save's callback. It deletes removed
 * segments, sends invites through the InviteToRide cloud function and posts an optional note as a
 * Message. It then saves the segments with the ride's date and time copied in, and may call the
 * OfferRide cloud function before reporting to the completion handler. Errors from invites, notes
 * and deletions never reach the handler; two lookup helpers search segment collections by rider or
 * by object id.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RideUtils {
    public static String rideTitleForDate(Date date) {
        return "Ride on " + Utils.friendlyDateNoYear(date);
    }

    /**
     * The handler, which may be null, receives (ride, null) on success or (null, e) whenever
     * Utils.handleParseError returns true for the ride save, the segment save or the offer.
     */
    public static void saveRide(final Context context, final ParseObject ride, final List<ParseObject> segments, final List<ParseObject> removedSegments,
                                final Utils.LocalAndPogoContacts invites, final String note, final boolean makeOffer,
                                final boolean noInvitePush, final boolean batchInvitePush, final Utils.CompletionHandler completionHandler) {
        ride.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (Utils.handleParseError(context, e)) {
                    if (completionHandler != null) {
                        completionHandler.onComplete(null, e);
                    }

                    return;
                }

                // This runs only after the ride saved successfully; removeAllSegments skips
                // segments that have no object id.
                if (removedSegments != null) {
                    removeAllSegments(removedSegments);
                }

                // The ride has been saved by now, so its object id is available for the cloud
                // call; the null callback and the ignored return value mean invite failures are
                // not reported.
                RideUtils.sendRideInvites(invites, ride, noInvitePush, batchInvitePush, null);

                if (!TextUtils.isEmpty(note)) {
                    // The note is saved with no callback, so a failed save does not stop the flow
                    // or reach the handler; its "to" list holds only this ride.
                    final ParseObject message = new ParseObject("Message");
                    message.put("message", note);
                    message.put("to", new ArrayList<ParseObject>() {{
                        add(ride);
                    }});
                    message.saveInBackground();
                }

                if (segments != null && !segments.isEmpty()) {
                    // Segments are saved only after the ride, and the offer is made only once the
                    // segment save succeeds.
                    saveAllSegmentsForRide(segments, ride, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (Utils.handleParseError(context, e)) {
                                if (completionHandler != null) {
                                    completionHandler.onComplete(null, e);
                                }

                                return;
                            }

                            if (makeOffer) {
                                offerToDrive(context, ride, completionHandler);
                            } else {
                                if (completionHandler != null) {
                                    completionHandler.onComplete(ride, null);
                                }
                            }
                        }
                    });
                } else {
                    // No segments to save, so the flow goes straight to the same offer-or-complete
                    // step as the segment branch.
                    if (makeOffer) {
                        offerToDrive(context, ride, completionHandler);
                    } else {
                        if (completionHandler != null) {
                            completionHandler.onComplete(ride, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Calls the OfferRide cloud function with the ride's object id and ignores the response; on
     * success the handler gets the ride object that was passed in.
     */
    public static void offerToDrive(final Context context, final ParseObject ride, final Utils.CompletionHandler completionHandler) {
        HashMap<String, Object> parameters = new HashMap<String, Object>() {{
            put("objectId", ride.getObjectId());
        }};

        ParseCloud.callFunctionInBackground("OfferRide", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                if (Utils.handleParseError(context, e)) {
                    if (completionHandler != null) {
                        completionHandler.onComplete(null, e);
                    }

                    return;
                }

                if (completionHandler != null) {
                    completionHandler.onComplete(ride, null);
                }
            }
        });
    }

    /**
     * Every segment takes the ride's date. The time is copied only when the ride has one, so a
     * segment keeps its own time otherwise, and the ride pointer is set only when the segment has
     * none. With an empty list the callback runs at once with null, so callback must not be null.
     */
    public static void saveAllSegmentsForRide(List<ParseObject> segments, ParseObject ride, final SaveCallback callback) {
        for (ParseObject segment : segments) {
            segment.put("date", ride.get("date"));
            if (ride.get("time") != null) {
                segment.put("time", ride.get("time"));
            }
            if (segment.get("ride") == null) {
                segment.put("ride", ride);
            }
        }

        if (!segments.isEmpty()) {
            ParseObject.saveAllInBackground(segments, callback);
        } else {
            callback.done(null);
        }
    }

    /**
     * Only segments with an object id are deleted, since unsaved ones do not exist on the server;
     * the deletion runs with no callback.
     */
    public static void removeAllSegments(List<ParseObject> segments) {
        List<ParseObject> filtered = Utils.filter(segments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject o) {
                return !TextUtils.isEmpty(o.getObjectId());
            }
        });

        if (!filtered.isEmpty()) {
            ParseObject.deleteAllInBackground(filtered);
        }
    }

    /**
     * Returns true once the InviteToRide request is sent, not when it succeeds; it returns false
     * for null invites or an empty serialized list. The noPush and batchPush keys are added only
     * when their flag is true.
     */
    public static boolean sendRideInvites(Utils.LocalAndPogoContacts invites, final ParseObject ride, boolean noInvitePush, boolean batchInvitePush, FunctionCallback<Object> callback) {
        if (invites == null) {
            return false;
        }

        List<HashMap<String, Object>> inviteArray = invites.getSerializedInvites();
        if (inviteArray.isEmpty()) {
            return false;
        }

        final HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("objectId", ride.getObjectId());
        parameters.put("connections", inviteArray);
        if (noInvitePush) {
            parameters.put("noPush", true);
        }
        if (batchInvitePush) {
            parameters.put("batchPush", true);
        }

        ParseCloud.callFunctionInBackground("InviteToRide", parameters, callback);
        return true;
    }

    /**
     * Matches the segment whose first "children" entry is the rider, either the same instance or
     * one with an equal object id; segments with null or empty children never match.
     */
    public static ParseObject segmentForRider(Collection<ParseObject> segments, final ParseObject rider) {
        return Utils.find(segments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject segment) {
                List<ParseObject> riders = segment.getList("children");
                return riders != null && !riders.isEmpty() && (riders.get(0) == rider || riders.get(0).getObjectId().equals(rider.getObjectId()));
            }
        });
    }

    /**
     * True when some segment has a non-empty object id equal to the given segment's id, so an
     * unsaved segment is never found.
     */
    public static boolean containsSegment(Collection<ParseObject> segments, final ParseObject segment) {
        return Utils.find(segments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject o) {
                return !TextUtils.isEmpty(o.getObjectId()) && o.getObjectId().equals(segment.getObjectId());
            }
        }) != null;
    }
}
