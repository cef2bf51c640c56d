/*
 * Runs the notifications tab end to end against the backend, switching between two signed-in
 * users. Each scenario first signs up the recipient, records his phone and logs out, so that the
 * sender can refer to him. The sender then creates objects and calls cloud functions. The
 * recipient signs back in with the recorded phone and works the tab through taps. The view helpers
 * find, shows, tapRow, choose and awaitStarted come from InboxTest; button adds the lookup of a
 * row's action button.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.view.View;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.views.NotificationsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static com.torratec.pogo.InboxTest.awaitStarted;
import static com.torratec.pogo.InboxTest.choose;
import static com.torratec.pogo.InboxTest.find;
import static com.torratec.pogo.InboxTest.shows;
import static com.torratec.pogo.InboxTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationsTest extends AppTest {

    /**
     * Ann invites Bob to her carpool and to a ride, asks to connect and asks him to drive; Bob
     * answers each from "Action Required"; Ann's feed tells her, opens the carpool and is marked read.
     */
    @Test
    @Config(qualifiers = "h800dp") // a phone tall enough to show the four rows without scrolling
    public void bobAnswersAnnsRequestsAndAnnReadsHerFeed() throws Exception {
        // Bob must exist first, because Ann's carpool invite and her cloud calls need his public
        // user's objectId.
        ParseUser bob = signInComplete("Bob");
        String bobPhone = bob.getString("phone");
        ParseObject bobPublic = bob.getParseObject("publicUser");
        ParseUser.logOut();

        ParseUser ann = signInComplete("Ann");
        String annPhone = ann.getString("phone");
        ParseObject carpool = new ParseObject("Group");
        carpool.put("name", "Elm St Carpool");
        carpool.put("type", 0);
        carpool.put("theme", ParseQuery.getQuery("Theme").getFirst());
        // Bob is invited only through the group's invites list; his tab is then expected to show
        // the carpool invite.
        carpool.put("invites", Collections.singletonList(bobPublic));
        carpool.save();
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectId", bobPublic.getObjectId());
        ParseCloud.callFunction("RequestConnection", params);
        ParseObject soccer = new ParseObject("Ride");
        soccer.put("title", "Soccer practice");
        // Bob is listed as a driver of this ride, and his acceptance is later checked through the
        // ride's driver field.
        soccer.put("drivers", Collections.singletonList(bob));
        soccer.save();
        ParseObject swim = new ParseObject("Ride");
        swim.put("title", "Swim lessons");
        swim.save();
        // The same params map is reused: objectId now names the swim ride, and connections adds
        // Bob's public user as the invitee.
        params.put("objectId", swim.getObjectId());
        params.put("connections", Collections.singletonList(new HashMap<String, Object>() {{
            put("className", "PublicUser");
            put("objectId", bobPublic.getObjectId());
        }}));
        ParseCloud.callFunction("InviteToRide", params);
        ParseUser.logOut();

        signIn(bobPhone);
        MainActivity main = start(MainActivity.class);
        View badge = main.findViewById(R.id.btnNotifications).findViewById(R.id.badge);
        // The badge on the notifications button must appear within 10 seconds, before the tab is
        // opened.
        assertTrue(Host.pump(() -> badge.getVisibility() == View.VISIBLE, 10000));
        main.findViewById(R.id.btnNotifications).performClick();
        assertTrue(Host.pump(() -> shows(main, "Action Required") && shows(main, "Ann invited you to join")
                && shows(main, "Contact Request"), 10000));

        button(main, "Ann invited you to join", R.id.btnAction1).performClick();
        Intent group = awaitStarted(GroupProfileActivity.class);
        assertEquals(carpool.getObjectId(),
                MyApplication.getCachedParseObject(group.getStringExtra("cacheId")).getObjectId());
        // Accepting the carpool invite opens the group and removes the row; membership is then
        // checked on the server, with a count of exactly 1.
        assertTrue(Host.pump(() -> !shows(main, "Ann invited you to join"), 10000));
        assertEquals(1, ParseQuery.getQuery("Group").whereEqualTo("members", ParseUser.getCurrentUser())
                .whereEqualTo("objectId", carpool.getObjectId()).count());

        button(main, "Contact Request", R.id.btnAction1).performClick();
        assertTrue(Host.pump(() -> !shows(main, "Contact Request"), 10000));
        // The contact request counts as accepted when Ann appears in the users relation of Bob's
        // friendsRole, fetched fresh from the server.
        assertEquals(1, ParseUser.getCurrentUser().getParseObject("friendsRole").fetch()
                .getRelation("users").getQuery().whereEqualTo("objectId", ann.getObjectId()).count());

        button(main, "Ann has requested a ride from you", R.id.btnAction1).performClick();
        assertTrue(Host.pump(() -> !shows(main, "Ann has requested a ride from you"), 10000));
        // Re-fetches the ride so that the driver field reflects the server after Bob's tap.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), soccer.fetch().getParseObject("driver").getObjectId());

        // On the ride invite, the first button only opens the ride details and leaves the row in
        // place; the second answers it, and Ann's feed later expects a declined invitation.
        button(main, "Ann invited you to a ride", R.id.btnAction1).performClick();
        Intent ride = awaitStarted(RideDetailsActivity.class);
        assertEquals(swim.getObjectId(),
                MyApplication.getCachedParseObject(ride.getStringExtra("cacheId")).getObjectId());
        button(main, "Ann invited you to a ride", R.id.btnAction2).performClick();
        assertTrue(Host.pump(() -> !shows(main, "Ann invited you to a ride"), 10000));
        // The row disappearing is not enough: the test waits until exactly one matching
        // Notification for the swim ride has status 2 on the server.
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Notification").whereEqualTo("type", 4)
                .whereEqualTo("objects", swim).whereEqualTo("status", 2).count() == 1, 10000));
        main.findViewById(R.id.btnInbox).performClick();
        // Once every request is answered and the inbox tab is chosen, the notifications badge must
        // be hidden.
        assertTrue(Host.pump(() -> badge.getVisibility() != View.VISIBLE, 10000));

        ParseUser.logOut();
        signIn(annPhone);
        MainActivity annMain = start(MainActivity.class);
        annMain.findViewById(R.id.btnNotifications).performClick();
        assertTrue(Host.pump(() -> shows(annMain, "Your Feed") && shows(annMain, "Bob is now a member of")
                && shows(annMain, "You are now connected with") && shows(annMain, "Bob joined ride")
                && shows(annMain, "Bob declined invitation to ride"), 10000));

        tapRow(annMain, "Bob is now a member of");
        group = awaitStarted(GroupProfileActivity.class);
        assertEquals(carpool.getObjectId(),
                MyApplication.getCachedParseObject(group.getStringExtra("cacheId")).getObjectId());

        annMain.navBar.btnRight.performClick();
        // Marks the feed read from the nav bar's right-button menu, then waits until none of Ann's
        // notifications lacks a read field.
        choose("Mark all as read");
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Notification").whereEqualTo("user", ann)
                .whereDoesNotExist("read").count() == 0, 10000));
        ((NotificationsFragment) annMain.getSupportFragmentManager().findFragmentByTag("notifications")).refresh();
        assertTrue(Host.pump(() -> shows(annMain, "No notifications"), 10000));
    }

    /** A message notification in the feed opens its chat (NotificationUtils passes the String cacheId). */
    @Test
    public void aMessageInTheFeedOpensItsChat() throws Exception {
        ParseUser bob = signInComplete("Bob");
        String bobPhone = bob.getString("phone");
        ParseUser.logOut();

        signInComplete("Ann");
        HashMap<String, Object> params = new HashMap<>();
        params.put("users", Arrays.asList(bob.getObjectId()));
        // The cloud function returns the chat between Ann and Bob, and the message below is
        // addressed to that chat.
        ParseObject chat = ParseCloud.callFunction("GetChatForUsers", params);
        ParseObject message = new ParseObject("Message");
        message.put("message", "See you at 8");
        message.put("to", Arrays.asList(chat));
        message.put("type", 0);
        message.save();
        ParseUser.logOut();

        signIn(bobPhone);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnNotifications).performClick();
        assertTrue(Host.pump(() -> shows(main, "See you at 8"), 10000));
        tapRow(main, "See you at 8");
        Intent opened = awaitStarted(ChatActivity.class);
        assertEquals(chat.getObjectId(),
                MyApplication.getCachedParseObject(opened.getStringExtra("cacheId")).getObjectId());
        // Starts the chat screen from the captured intent and checks that the message text is
        // shown there too.
        ChatActivity chatActivity = Host.start(opened);
        assertTrue(Host.pump(() -> shows(chatActivity, "See you at 8"), 10000));
    }

    /** The button of the notification row that shows the text. */
    private static View button(MainActivity main, String text, int id) {
        View row = find(main.getWindow().getDecorView(), text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }
}
