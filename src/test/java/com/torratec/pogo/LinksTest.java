/*
 * Checks that deep links and Parse pushes open the screen of the object they name, exactly once,
 * and fall back to the home tab when that object does not exist. Links are started on
 * SplashActivity, and pushes go through the app's broadcast receiver. Both paths end in
 * MainActivity, which the test starts itself through Host. awaitStartedOf drains Host's queue of
 * started intents and skips other activities, then assertOpened reads the opened object back
 * through the cacheId extra.
 */
package com.torratec.pogo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinksTest extends AppTest {

    @Test
    public void linkOpensItsGroupAfterTheLaunch() throws Exception {
        signInComplete("Eve");
        ParseObject group = new ParseObject("Group");
        group.put("name", "Link Riders");
        group.save();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pogo://open/Group/" + group.getObjectId())));
        assertOpened(GroupProfileActivity.class, group);
    }

    @Test
    public void branchLinkOpensItsProfile() throws Exception {
        ParseUser me = signInComplete("Fay");
        ParseObject publicUser = me.getParseObject("publicUser");
        // This is the query-parameter form of the link, unlike the path form in the previous test;
        // it names the class and id as objectClass and objectId.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pogo://open?objectClass=PublicUser&objectId=" + publicUser.getObjectId())));
        assertOpened(UserProfileActivity.class, publicUser);
    }

    @Test
    public void openedPushLandsOnItsRide() throws Exception {
        signInComplete("Gil");
        ParseObject ride = new ParseObject("Ride");
        ride.put("title", "Pushed ride");
        ride.put("date", new Date());
        ride.save();
        JSONObject data = new JSONObject().put("alert", "Your ride changed")
                .put("objectClass", "Ride").put("objectId", ride.getObjectId());
        // Parse delivers the push to the app's receiver, which posts a notification; the user opens it.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 5 seconds for the receiver to post the notification, then reads the first
        // one.
        Host.pump(() -> shadowOf(notifications).size() > 0, 5000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Sending the content intent acts as the user's tap on the notification; the app must then
        // start MainActivity, which the test starts itself.
        notification.contentIntent.send();
        Host.start(awaitStartedOf(MainActivity.class));
        assertOpened(RideDetailsActivity.class, ride);
    }

    @Test
    public void linkOrPushToAMissingObjectLandsOnTheHomeTab() throws Exception {
        signInComplete("Hal");
        JSONObject push = new JSONObject().put("objectClass", "Ride").put("objectId", "GoneRide78");
        // None of these ids were ever saved, so each path meets a missing object: two link shapes
        // and one push-open broadcast with no data URI.
        Intent[] opened = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("pogo://open/Group/NoSuchId99")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("pogo://open/Ride/GoneRide77")),
                new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", push.toString())};
        for (Intent intent : opened) {
            MainActivity main = launch(intent);
            Host.pump(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.tagDiscover) != null, 10000);
            // An extra 2 seconds lets any late navigation happen before the check that the
            // Discover fragment is still visible and the tag is "home".
            Host.pump(2000);
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.tagDiscover).isVisible());
            assertEquals("home", main.currentTag);
        }
    }

    /** Opens a link on the launch screen, or a push through the app's receiver, up to MainActivity. */
    private MainActivity launch(Intent link) {
        // A data URI marks a link; an intent without one is treated as a push and sent as a
        // broadcast to the app's own package.
        if (link.getData() == null) app.sendBroadcast(link.setPackage(app.getPackageName()));
        else Host.start(link.setClass(app, SplashActivity.class));
        return Host.start(awaitStartedOf(MainActivity.class));
    }

    private static void assertOpened(Class<?> screen, ParseObject object) {
        Intent opened = awaitStartedOf(screen);
        ParseObject shown = MyApplication.getCachedParseObject(opened.getStringExtra("cacheId"));
        assertEquals(object.getObjectId(), shown.getObjectId());
        // Opened once: no second screen for the same link.
        Intent again;
        // Any further start within 3 seconds may be some other screen, but never the same screen a
        // second time; the loop ends at the first 3-second gap.
        while ((again = Host.awaitStarted(3000)) != null) {
            assertNotEquals(screen.getName(), again.getComponent().getClassName());
        }
    }

    /** The next activity of this class the app starts, passing over others (such as the first-run intro). */
    private static Intent awaitStartedOf(Class<?> cls) {
        // A one-element array holds the result, because the lambda can capture only effectively
        // final locals.
        final Intent[] found = new Intent[1];
        Host.pump(() -> {
            Intent next;
            // Intents of other classes are consumed here and lost to later waits; the condition
            // turns true at the first match, or the wait gives up after 15 seconds.
            while ((next = Host.nextStarted()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 15000);
        assertNotNull("no " + cls.getSimpleName() + " started", found[0]);
        return found[0];
    }
}
