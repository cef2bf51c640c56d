package com.torratec.pogo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the real MyApplication against the running backend (stubs/server).
 * Parse keeps static state between Robolectric tests, so it is reset after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Host.installDeviceProviders();
    }

    @After
    public void resetStatics() throws Exception {
        ParseUser.logOut();
        ParseReset.reset();
        // The support library's LocalBroadcastManager is a static singleton: without this, the
        // receivers of an earlier test's screens would still hear this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new phone number, unique enough across runs against the same database. */
    protected static String newPhone() {
        return "555" + String.format("%07d", new Random().nextInt(10000000));
    }

    /** The code the SMS stand-in wrote to the server's log for this phone. */
    protected static String smsCode(String phone) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/server/server.log"));
        for (int i = lines.size() - 1; i >= 0; i--) {
            String prefix = "SMS code for " + phone + ": ";
            int at = lines.get(i).indexOf(prefix);
            if (at >= 0) return lines.get(i).substring(at + prefix.length()).trim();
        }
        throw new AssertionError("no code for " + phone);
    }

    /** Signs a user in by phone through the backend's own functions, as SignupActivity does. */
    protected static ParseUser signIn(String phone) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phone);
        ParseCloud.callFunction("SendCode", params);
        params.put("codeEntry", smsCode(phone));
        String token = ParseCloud.callFunction("LogIn", params);
        return ParseUser.become(token);
    }

    /** A signed-in user with the complete profile that Utils.validParseUser asks for. */
    protected static ParseUser signInComplete(String firstName) throws Exception {
        ParseUser user = signIn(newPhone());
        user.put("firstName", firstName);
        user.put("lastName", "Tester");
        user.put("location", new com.parse.ParseGeoPoint(40.12, -75.27));
        user.put("picture", new com.parse.ParseFile("p.jpg", new byte[]{1, 2, 3}));
        user.save();
        return user;
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Host.settled(Host.start(new Intent(RuntimeEnvironment.getApplication(), cls)));
    }
}
