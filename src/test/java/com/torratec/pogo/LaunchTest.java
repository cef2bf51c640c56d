/*
 * Drives SplashActivity from different starting states and checks where the launch leads: the next
 * started activity, an update dialog, or a sign-out. Each test sets up its state first, such as a
 * sign-in, the reported versionName or a deleted server session. It then starts the splash screen
 * and waits up to 10 seconds for the next intent Host records as started.
 */
package com.torratec.pogo;

import android.content.Intent;

import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void newUserEndsOnTheLoggedOutScreen() {
        // No sign-in beforehand, so the splash screen must route to OutdoorsActivity.
        start(SplashActivity.class);
        Intent next = Host.awaitStarted(10000);
        assertNotNull(next);
        assertEquals(OutdoorsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userWithCompleteProfileOpensMain() throws Exception {
        signInComplete("Ann");
        start(SplashActivity.class);
        Intent next = Host.awaitStarted(10000);
        // For a signed-in user with a complete profile, the first activity the splash screen
        // starts must be MainActivity.
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void outdatedVersionIsAskedToUpdateAndClosesOnDismiss() throws Exception {
        // An older build than the config's AndroidMinVersion (seeded 0.9), so no other test's config changes.
        MyApplication.packageInfo.versionName = "0.8";
        signInComplete("Old");
        final SplashActivity splash = start(SplashActivity.class);
        assertTrue(Host.pump(() -> Host.texts(Host.screen(splash)).contains("New Version Available"), 10000));
        // While the update dialog is up, no other screen may have been started.
        assertNull(Host.nextStarted());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the dialog must finish the splash activity within 2 seconds and still start
        // no other screen.
        assertTrue(Host.pump(splash::isFinishing, 2000));
        assertNull(Host.nextStarted());
    }

    @Test
    public void twoDigitMinorVersionIsNewerThanTheMinimum() throws Exception {
        // 0.10 is newer than the seeded minimum 0.9, though 0.10 < 0.9 as a decimal.
        MyApplication.packageInfo.versionName = "0.10";
        signInComplete("New");
        start(SplashActivity.class);
        Intent next = Host.awaitStarted(10000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void invalidSessionTokenLogsOut() throws Exception {
        signInComplete("Gone");
        // The session ends on the server while the device still holds its token.
        ParseQuery.getQuery(ParseSession.class).getFirst().delete();
        start(SplashActivity.class);
        Intent next = Host.awaitStarted(10000);
        assertEquals(OutdoorsActivity.class.getName(), next.getComponent().getClassName());
        // Besides routing to OutdoorsActivity, the app must clear the local user once the server
        // rejects the stored token.
        assertNull(ParseUser.getCurrentUser());
    }
}
