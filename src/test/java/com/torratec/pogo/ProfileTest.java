/*
 * Exercises the signed-in user's own profile: editing it through EditProfileActivity, and logging
 * out from its menu. Both tests reach the profile's options through chooseOption. It opens the
 * nav-bar menu dialog, checks the item label at its position and returns the next started intent.
 * Results are then read back from the server and from a fresh screen.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProfileTest extends AppTest {

    @Test
    public void editProfileSavesAndShowsItAgain() throws Exception {
        ParseUser me = signInComplete("Hal");
        UserProfileActivity profile = Host.start(new Intent(app, UserProfileActivity.class)
                .putExtra("cacheId", MyApplication.cacheParseObject(me)));
        // Opened through the menu's Edit item; the form fills in asynchronously, hence the wait
        // for the loaded name.
        EditProfileActivity edit = Host.start(chooseOption(profile, "Edit"));
        EditText name = (EditText) edit.findViewById(R.id.inputName);
        assertTrue(Host.pump(() -> name.getText().toString().equals("Hal Tester"), 10000));

        // There is a single name field: "Hal Jordan" is saved with last name "Jordan", as checked
        // below.
        name.setText("Hal Jordan");
        ((EditText) edit.findViewById(R.id.inputEmail)).setText("hal." + me.getObjectId() + "@example.com");
        ((EditText) edit.findViewById(R.id.inputAbout)).setText("Two kids at Brookhaven.");
        // The home address comes from SignupTest's place-picker helper, and the saved address
        // object is checked by its formatted address.
        edit.findViewById(R.id.btnHomeAddress).performClick();
        SignupTest.pickPlace(edit, "Brookhaven High", "Brookhaven High School");
        SignupTest.answerPhotoLibrary(edit, edit.findViewById(R.id.imgPhoto));
        ((Switch) edit.findViewById(R.id.switchCarpool)).performClick();
        // The right nav button saves, and the edit screen must finish before the server is
        // queried.
        edit.findViewById(R.id.btnNavRight).performClick();
        assertTrue(Host.pump(edit::isFinishing, 10000));

        // Includes homeLocation so that its address field loads with the user in one query.
        ParseUser saved = ParseUser.getQuery().include("homeLocation").get(me.getObjectId());
        assertEquals("Jordan", saved.getString("lastName"));
        assertEquals("hal." + me.getObjectId() + "@example.com", saved.getEmail());
        assertEquals("Two kids at Brookhaven.", saved.getString("about"));
        assertEquals("1 Falcon Way, Brookhaven, PA 19090, USA", saved.getParseObject("homeLocation").getString("address"));
        assertTrue(saved.getBoolean("wantCarpool"));
        assertTrue(!saved.getParseFile("picture").getName().endsWith("p.jpg"));

        // A fresh edit screen must load the saved values back, including the carpool switch.
        EditProfileActivity again = start(EditProfileActivity.class);
        assertTrue(Host.pump(() -> Host.texts(Host.screen(again)).contains("1 Falcon Way, Brookhaven, PA 19090, USA"), 10000));
        List<String> shown = Host.texts(Host.screen(again));
        assertTrue(shown.contains("Hal Jordan"));
        assertTrue(shown.contains("Two kids at Brookhaven."));
        assertTrue(shown.contains("Interested in carpool"));
        assertTrue(((Switch) again.findViewById(R.id.switchCarpool)).isChecked());
    }

    @Test
    public void meTabLeadsToTheOwnProfileWhoseMenuLogsOut() throws Exception {
        ParseUser me = signInComplete("Ivy");
        String token = me.getSessionToken();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnMe).performClick();
        assertTrue(Host.pump(() -> Host.texts(main.getWindow().getDecorView()).contains("Ivy Tester"), 10000));
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("View your profile"));

        // The first row of the Me tab's list is the entry for the user's own profile.
        RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentByTag("me").getView().findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        Intent next;
        // Skips any other started screens until UserProfileActivity, waiting up to 10 seconds each
        // time.
        while ((next = Host.awaitStarted(10000)) != null && !next.getComponent().getClassName().equals(UserProfileActivity.class.getName())) { }
        UserProfileActivity profile = Host.start(next);

        Intent out = chooseOption(profile, "Logout");
        // Logout must route to OutdoorsActivity and clear the local user.
        assertEquals(OutdoorsActivity.class.getName(), out.getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        try {
            // Reusing the old token must fail with INVALID_SESSION_TOKEN, which shows that the
            // logout also ended the session on the server.
            ParseUser.become(token);
            fail("the session outlived the logout");
        } catch (ParseException e) {
            assertEquals(ParseException.INVALID_SESSION_TOKEN, e.getCode());
        }
    }

    /** On the user's own profile, opens the options menu from the right nav button and chooses the item. */
    private static Intent chooseOption(UserProfileActivity profile, String item) {
        View btnRight = profile.findViewById(R.id.btnNavRight);
        assertTrue(Host.pump(btnRight::isShown, 10000));
        btnRight.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Menu positions: "Edit" is item 0, and any other name is taken as item 1, such as
        // "Logout"; the label check catches a mismatch.
        int which = item.equals("Edit") ? 0 : 1;
        assertEquals(item, menu.getListView().getAdapter().getItem(which));
        menu.getListView().performItemClick(null, which, which);
        return Host.awaitStarted(10000);
    }
}
