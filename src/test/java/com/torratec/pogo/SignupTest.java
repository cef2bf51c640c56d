/*
 * Drives the phone signup flow through the real activities and views, then reads the stored user
 * back through ParseUser to check what signup saved. The first test starts at the splash screen
 * and walks each signup page in order: every call to next clicks btnNext and waits for the pager
 * to reach the named page. The second test first saves a full user for a phone number and logs
 * out. It then checks that a wrong code keeps the pager on verification with an error, and that
 * the right code leads on to MainActivity. pickPlace and answerPhotoLibrary are package-visible
 * helpers for the location picker and the photo chooser.
 */
package com.torratec.pogo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.parse.ParseUser;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupTest extends AppTest {

    @Test
    public void newUserSignsUpByPhoneFromTheStart() throws Exception {
        start(SplashActivity.class);
        // The intent the splash screen starts within 10000 is brought up with Host.start, so its
        // Get Started button can be clicked.
        OutdoorsActivity outdoors = Host.start(Host.awaitStarted(10000));
        outdoors.findViewById(R.id.btnGetStarted).performClick();
        SignupActivity signup = Host.start(Host.nextStarted());

        // The same number feeds the phone field, the code lookup and the email address below.
        String phone = newPhone();
        enterPhone(signup, phone);
        next(signup, SignupActivity.PAGE_VERIFICATION);
        text(signup, R.id.inputVerificaiton, smsCode(phone));
        next(signup, SignupActivity.PAGE_NAME);
        text(signup, R.id.inputFirstName, "Gus");
        text(signup, R.id.inputLastName, "Newman");
        next(signup, SignupActivity.PAGE_ADDRESS);
        signup.findViewById(R.id.btnHomeAddress).performClick();
        pickPlace(signup, "Brookhaven Elementary", "Brookhaven Elementary School");
        next(signup, SignupActivity.PAGE_EMAIL);
        // Building the email from the phone ties it to this run's number.
        text(signup, R.id.inputEmail, "gus." + phone + "@example.com");
        next(signup, SignupActivity.PAGE_PHOTO);
        answerPhotoLibrary(signup, signup.findViewById(R.id.imgPhoto));
        // The photo page is the last one, and its Next leaves the pager for another activity, so
        // the test waits for a started intent instead of calling next.
        signup.findViewById(R.id.btnNext).performClick();

        Intent main = Host.awaitStarted(10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // include("homeLocation") fetches the pointed-to location object along with the user, so
        // its address can be read below.
        ParseUser saved = ParseUser.getQuery().include("homeLocation").get(ParseUser.getCurrentUser().getObjectId());
        assertEquals(phone, saved.getString("phone"));
        assertEquals("Gus Newman", saved.getString("firstName") + " " + saved.getString("lastName"));
        // The expected value is the address the picked place resolves to, not the query or the
        // suggestion name.
        assertEquals("210 School Lane, Brookhaven, PA 19090, USA", saved.getParseObject("homeLocation").getString("address"));
        assertEquals("gus." + phone + "@example.com", saved.getEmail());
        assertNotNull(saved.getParseFile("picture"));
    }

    @Test
    public void wrongCodeShowsTheErrorAndTheReturningUserGoesOnToMain() throws Exception {
        String phone = newPhone();
        // Saves a user with name, location and picture for this phone, so the signup below meets
        // an existing account.
        signUpComplete(phone);
        ParseUser.logOut();

        SignupActivity signup = start(SignupActivity.class);
        enterPhone(signup, phone);
        next(signup, SignupActivity.PAGE_VERIFICATION);
        String code = smsCode(phone);
        // Picks a code that cannot match the real one: 00000, unless the real code is 00000, in
        // which case 11111.
        text(signup, R.id.inputVerificaiton, code.equals("00000") ? "11111" : "00000");
        // Clicks directly instead of calling next, because a wrong code must leave the pager where
        // it is.
        signup.findViewById(R.id.btnNext).performClick();
        assertTrue(Host.pump(() -> Host.texts(Host.screen(signup)).contains("That code is not correct. Please check the code and try again."), 10000));
        assertEquals(SignupActivity.PAGE_VERIFICATION, ((ViewPager) signup.findViewById(R.id.pager)).getCurrentItem());
        ShadowDialog.getLatestDialog().dismiss();

        text(signup, R.id.inputVerificaiton, code);
        signup.findViewById(R.id.btnNext).performClick();
        // The progress shows again for the retry (a stuck progress count would keep it hidden).
        assertTrue(Host.texts(Host.screen(signup)).contains("Please wait..."));
        Intent main = Host.awaitStarted(10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    private static void signUpComplete(String phone) throws Exception {
        ParseUser user = signIn(phone);
        user.put("firstName", "Ret");
        user.put("lastName", "Urner");
        user.put("location", new com.parse.ParseGeoPoint(40.12, -75.27));
        user.put("picture", new com.parse.ParseFile("p.jpg", new byte[]{1, 2, 3}));
        // put only changes the local object; save() writes all four fields in one blocking call.
        user.save();
    }

    private static void enterPhone(SignupActivity signup, String phone) {
        text(signup, R.id.inputPhone, phone);
        ((CheckBox) signup.findViewById(R.id.chkTOS)).setChecked(true);
    }

    /**
     * setText fires the field's text watchers, as typing would, but sends no key events.
     */
    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fails with the page number in the message if the pager does not show that index within
     * 10000.
     */
    private static void next(SignupActivity signup, int page) {
        View next = signup.findViewById(R.id.btnNext);
        assertTrue(next.isEnabled());
        next.performClick();
        ViewPager pager = (ViewPager) signup.findViewById(R.id.pager);
        assertTrue("page " + page, Host.pump(() -> pager.getCurrentItem() == page, 10000));
    }

    /** In the open location picker, types the query and taps the suggestion with this name. */
    static void pickPlace(FragmentActivity activity, String query, String name) {
        // A short pump first, so the picker dialog opened by the preceding click has been added to
        // the fragment manager.
        Host.pump(200);
        LocationPickerDialog dialog = null;
        // Keeps the last LocationPickerDialog found; if none is added, dialog stays null and the
        // next line throws NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocationPickerDialog) dialog = (LocationPickerDialog) f;
        }
        // The search field and results live in a child fragment tagged "location" inside the
        // dialog.
        View picker = dialog.getChildFragmentManager().findFragmentByTag("location").getView();
        ((EditText) picker.findViewById(R.id.searchText)).setText(query);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycler);
        // A one-element array lets the lambda store the matched row, since locals a lambda
        // captures must be effectively final.
        final View[] row = new View[1];
        assertTrue(Host.pump(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row matches if any of its texts equals the name; when several match, the last
                // one wins.
                if (Host.texts(list.getChildAt(i)).contains(name)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }, 10000));
        row[0].performClick();
        // dialog is reassigned in the loop above, so the lambda needs this final copy.
        final LocationPickerDialog open = dialog;
        // Passes only once the tap on the suggestion has removed the dialog.
        assertTrue(Host.pump(() -> !open.isAdded(), 10000));
    }

    /** Taps the photo, chooses "Photo Library" and answers the library's pick as the device would. */
    static void answerPhotoLibrary(Activity activity, View photo) throws Exception {
        // Granted up front, so the photo click finds the storage permission already held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photo.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 is taken to be "Photo Library"; reordering the menu would make this pick
        // another item.
        menu.getListView().performItemClick(null, 1, 1);
        Intent pick = Host.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = File.createTempFile("photo", ".jpg");
        // A real 64 by 64 JPEG is written, so the app gets a file it can decode.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Answers the pick with RESULT_OK and the file's Uri as data, as a gallery answers
        // ACTION_PICK.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertFalse(menu.isShowing());
    }
}
