package com.torratec.pogo;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LaunchTest extends AppTest {

    @Test
    public void newUserEndsOnTheLoggedOutScreen() {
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
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
