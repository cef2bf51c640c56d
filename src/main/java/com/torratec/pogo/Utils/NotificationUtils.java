/*
 * Turns Parse notification objects into what the notification list shows and where tapping leads.
 * Each notification carries an integer "type", an "objects" list whose first ParseObject is the
 * target, and a sender found in "fromUser" or, failing that, in "objects". getNotificationCellType
 * picks the cell layout id from the type, and getCellDataForNotification wraps the same types in
 * builder data for the double-action cell. getNotificationData fills a NotificationData with the
 * message, name, image and button texts, and navigateTo later uses its navTarget to open a ride, a
 * chat or a profile.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.ChatActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.RideDetailsActivity;
import com.torratec.pogo.views.TableCells.NotificationDoubleAction;

import java.util.Date;
import java.util.List;

public class NotificationUtils {

    /**
     * Display values for one notification cell. A row shows either image (a remote ParseFile) or
     * imageResId (a bundled drawable), and date and time are already formatted strings.
     */
    public static class NotificationData {
        public String notificationId;
        public String name;
        public ParseFile image;
        public int imageResId;
        public String message;
        public String time;
        public String date;
        public String btn1Text;
        public String btn2Text;
        /**
         * The object a tap opens. It is normally the notification's target, but for join requests
         * (type 0) it is the sender, so the tap goes to a profile.
         */
        public ParseObject navTarget;
    }

    public static int getNotificationCellType(ParseObject notification) {
        // Any type not listed below, for example 6 or 22, keeps the plain information layout; type
        // 3 gives the double-action-with-time layout and type 16 gives the message layout.
        int typeId = R.id.notification_information;
        int notificationTypeInt = notification.getInt("type");
        switch (notificationTypeInt) {
            case 0:
            case 1:
            case 2:
                typeId = R.id.notification_double_action;
                break;

            case 3:
            case 4:
            case 12:
                typeId = R.id.notification_double_action_time;
                break;

            case 16:
                typeId = R.id.notification_message;
                break;
        }
        return typeId;
    }


    /**
     * Each null input returns quietly, so callers can pass data built from a notification that has
     * no target.
     */
    public static void navigateTo(Context context, NotificationData data) {

        if (context == null)
            return;

        if (data == null)
            return;

        if (data.navTarget == null)
            return;



        if (data.navTarget.getClassName().equals("Ride")) {

            Intent i = new Intent(context, RideDetailsActivity.class);

            // The object itself is not put in the Intent. It is cached, and only the returned String
            // key is passed as "cacheId".
            String cacheId = MyApplication.cacheParseObject(data.navTarget);
            i.putExtra("cacheId", cacheId);
            // Only rides also get the notification id; chats receive just the cache key.
            i.putExtra("notificationId", data.notificationId);
            context.startActivity(i);

        } else if (data.navTarget.getClassName().equals("Chat")) {
            Intent i = new Intent(context, ChatActivity.class);

            i.putExtra("cacheId", MyApplication.cacheParseObject(data.navTarget));
            context.startActivity(i);
        } else {
            // Any other class, including PublicUser and groups, is handed to the profile opener.
            Utils.gotoProfile(context, data.navTarget);
        }
    }

    public static NotificationData getNotificationData(ParseObject n) {

        NotificationData data = new NotificationData();
        data.notificationId = n.getObjectId();

        // The target is the first entry in "objects" that is a ParseObject, skipping any plain
        // values before it.
        List<Object> objects = n.getList("objects");

        ParseObject target = null;
        for (Object object : objects) {
            if (object instanceof ParseObject) {
                target = (ParseObject) object;
                break;
            }
        }

        ParseObject from = getSender(n);

        // The default title is the group's name when the notification has a group, otherwise the
        // sender's full name, otherwise an empty string; many of the types below then replace it
        // with the target's name or title.
        String name = "";
        if (n.getParseObject("group") != null) {
            name = n.getParseObject("group").getString("name");
        } else if (from != null) {
            name = Utils.fullName(from);
        }
        data.name = name;

        // Every notification starts with Accept and Reject buttons; only type 4 changes the first
        // one, to View.
        String btn1 = "Accept";
        String btn2 = "Reject";

        data.btn1Text = btn1;
        data.btn2Text = btn2;

        data.navTarget = target;


        // Date and time are read from the target for every type, before the switch, so ride-like
        // targets supply them whatever the notification type.
        if (target.getDate("date") != null)
            data.date = Utils.abbrevFriendlyDate(target.getDate("date"));

        if (target.getDate("time") != null)
            data.time = Utils.friendlyTime(target.getDate("time"));


        // Each case sets the message line and replaces name and image as needed; types with no
        // case here, for example 13 or 14, keep the defaults and leave message null.
        switch (n.getInt("type")) {
            //REQUEST TO JOIN A GROUP
            case 0:
                data.message = from.getString("firstName") + " requested to join";
                data.image = from.getParseFile("picture");
                data.navTarget = from;
                break;

            //USER WAS ACCEPTED INTO A GROUP
            case 6:
                data.message = "You are now a member of";
                data.name = target.getString("name");
                // Group notifications show the group's theme picture when a theme is set, and null
                // otherwise.
                data.image = target.getParseObject("theme") != null ? target.getParseObject("theme").getParseFile("picture") : null;

                break;

            case 7:
                data.message = "Group Join Request Rejected";
                data.name = target.getString("name");
                data.image = target.getParseObject("theme") != null ? target.getParseObject("theme").getParseFile("picture") : null;
                break;

            case 20:
                data.message = from.getString("firstName") + " is now a member of";
                data.name = target.getString("name");
                data.image = from.getParseFile("picture");
                break;

            //USER LEFT A GROUP
            case 15:
                data.message = from.getString("firstName") + " has left";
                // Here the title comes from the notification's own "group" rather than from the
                // target.
                data.name = n.getParseObject("group").getString("name");
                data.image = from.getParseFile("picture");
                break;

            case 21:
                data.message = from.getString("firstName") + " declined to join";
                data.name = target.getString("name");
                data.image = from.getParseFile("picture");
                break;

            case 1:
                data.message = from.getString("firstName") + " invited you to join";
                data.name = target.getString("name");
                data.image = target.getParseObject("theme") != null ?
                        target.getParseObject("theme").getParseFile("picture") : null;
                break;

            //USER RECEIVES CONNECTION REQUEST FROM ANOTHER USER
            case 2:
                data.message = "Contact Request";
                data.name = Utils.fullName(from);
                data.image = from.getParseFile("picture");
                break;

            case 12:
                data.message = from.getString("firstName") + " invited you to a carpool";
                // The title joins the day name from Utils.dayOfWeek for the first entry in the
                // target's "dates" list, the letter "s", a colon and the ride title, for example
                // "<day>s: <title>".
                data.name = Utils.dayOfWeek((Date) target.getList("dates").get(0)) + "s: " + target.getString("title");
                data.imageResId = R.drawable.carpool_circle;
                break;


            case 33:
                // The chat title is the text after the first ": " in the notification message:
                // "Ride: see you at 8" gives "see you at 8". If there is no ": ", indexOf gives -1
                // and substring(1) drops only the first character.
                name = n.getString("message");
                data.name = name.substring(name.indexOf(": ") + 2);
                data.message = Utils.firstNameLastInitial(from) + " sent you a message";
                data.image = from.getParseFile("picture");
                break;

            case 8:
                data.message = "You are now connected with";
                data.name = Utils.fullName(from);
                data.image = from.getParseFile("picture");
                break;

            case 9:
                data.message = "Connection Request Rejected";
                data.name = Utils.fullName(from);
                data.image = from.getParseFile("picture");
                break;

            case 3:
                data.message = from.getString("firstName") + " has requested a ride from you";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            case 5:
                data.message = from.getString("firstName") + " made a change to ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //ACCEPTED INTO RIDE
            case 10:
                data.message = from.getString("firstName") + " joined ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //DECLINED INTO RIDE
            case 11:
                data.message = from.getString("firstName") + " declined invitation to ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //RECEIVED INVITATION TO RIDES
            case 4:
                data.message = from.getString("firstName") + " invited you to a ride";
                data.name = target.getString("title");
                data.imageResId = R.drawable.carpool_circle;
                data.btn1Text = "View";
                break;

            case 16:
            case 17:
                data.message = from.getString("firstName") + " posted a comment in";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;


            case 22:
                data.message = from.getString("firstName") + " has thanked you for the ride!";
                // The ride name comes from the notification's "data" object, not from the target.
                data.name = n.getParseObject("data").getString("rideName");
                data.image = from.getParseFile("picture");
                break;

            //DRIVE OFFERED ON RIDE EVENT
            case 23:
                // The rider's name is the first entry of the target's "children" list, read
                // without a fallback, unlike cases 24 and 31.
                data.message = from.getString("firstName") + " offered to drive " + ((ParseObject) target.getList("children").get(0)).getString("firstName");
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //DRIVER NO LONGER CAN DRIVE
            case 25:
                data.message = "Driver needed for ride";
                data.name = target.getString("title");
                data.imageResId = R.drawable.driver_needed_alert;
                break;

            case 24:
                // If "children" is missing, empty or starts with null, the text uses "a rider" in
                // place of a first name.
                data.message = from.getString("firstName") + " removed " + (target.getList("children") != null && !target.getList("children").isEmpty() && target.getList("children").get(0) != null ? ((ParseObject) target.getList("children").get(0)).getString("firstName") : "a rider") + " from ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //SENT, ON THE WAY TO PICK UP RIDER
            case 26:
                data.message = from.getString("firstName") + " is on the way to get " + ((ParseObject) target.getList("children").get(0)).getString("firstName");
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //DRIVER CONFIRMS PICK UP RIDER
            case 27:
                data.message = from.getString("firstName") + " picked up " + ((ParseObject) target.getList("children").get(0)).getString("firstName");
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;
            //DRIVER CONFIRMS DROP OFF RIDER
            case 28:
                data.message = from.getString("firstName") + " dropped off " + ((ParseObject) target.getList("children").get(0)).getString("firstName");
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;


            //USER IS MARKED AS NO LONGER IN RIDE
            case 29:
                data.message = "Ride full! " + ((ParseObject) target.getList("children").get(0)).getString("firstName") + " is not in";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;
            case 30:
                data.message = from.getString("firstName") + " reopened the ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //ADD OTHER USERS TO RIDE
            case 31:
                data.message = from.getString("firstName") + " added " + (target.getList("children") != null && !target.getList("children").isEmpty() && target.getList("children").get(0) != null ? ((ParseObject) target.getList("children").get(0)).getString("firstName") : "a rider") + " to ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

            //A RIDE WAS CANCELED
            case 32:
                data.message = Utils.firstNameLastInitial(from) + " canceled ride";
                data.name = target.getString("title");
                data.image = from.getParseFile("picture");
                break;

        }

        return data;

    }

    /**
     * Returns builder data only for the types that getNotificationCellType maps to the
     * double-action layouts (0 to 4 and 12); every other type, and any notification without a
     * sender, is returned as the raw ParseObject for the cell to read itself.
     */
    public static Object getCellDataForNotification(ParseObject n, BaseActivity baseActivity) {

        ParseObject from = getSender(n);
        if (from == null) {
            Log.e("NOTIFICATIONS", "No FromUser");
            return n;
        }

        switch (n.getInt("type")) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 12:
                return new NotificationDoubleAction.DataBuilder().setNotificationData(n);
        }

        return n;
    }

    /**
     * Prefers "fromUser". Without it, the first object is the sender if it is a PublicUser;
     * otherwise the second object is taken when there is one, so [Ride, PublicUser] gives the
     * PublicUser. A single non-user object gives null.
     */
    public static ParseObject getSender(ParseObject notification) {
        ParseObject from = (ParseObject) notification.get("fromUser");
        if (from == null) {
            List<Object> objects = notification.getList("objects");
            if (objects.get(0) instanceof ParseObject && ((ParseObject) objects.get(0)).getClassName().equals("PublicUser")) {
                from = (ParseObject) objects.get(0);
            } else if (objects.size() > 1) {
                from = (ParseObject) objects.get(1);
            }
        }
        return from;
    }

}
