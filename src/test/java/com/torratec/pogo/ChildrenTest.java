/*
 * Covers the child screens against the running backend. The tests add a child from the user's own
 * profile, edit one from ChildProfileActivity, check what the child profile displays and check
 * that a blank name is refused. Each test signs in a fresh user, and savedChild writes a complete
 * child straight to the backend so edit and profile tests start from known data. The grade is set
 * through the PickerDialog fragment and the photo through the chooser dialog and a supplied
 * gallery result. Results are checked by querying the Child class. Native graphics mode lets the
 * photo test read real pixel colors from a drawn view.
 */
package com.torratec.pogo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.PickerDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add and edit a child, the child profile; an edit keeps the picture and drops a removed last name, a blank name is refused. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChildrenTest extends AppTest {

    @Test
    public void addChildFromOwnProfileShowsInFamilyAndRiders() throws Exception {
        ParseUser me = signInComplete("Ann");
        UserProfileActivity profile = ownProfile();
        // The family layout's last child is clicked as the add-child entry. ownProfile has already
        // waited for the layout to have children.
        profile.familyLayout.getChildAt(profile.familyLayout.getChildCount() - 1).performClick();
        AddEditChildActivity form = Host.start(Host.awaitStarted(5000));
        // Both words go into the first-name input. The fullName assertion below checks how the
        // saved name reads back.
        form.inputFirstName.setText("Tim Tester");
        // The picker's value 7 is saved as a date of birth. gradeStringFromDate turns it back into
        // the grade label checked below. savedChild's dateForGrade(7) child shows the same label
        // in the edit form.
        pickGrade(form, 7);
        form.inputPhone.setText("2155550123");
        form.inputSpecialInstructions.setText("Peanut allergy");
        pickPhoto(form);
        save(form);

        // include loads privateData with the child, so its phone can be read without a second
        // fetch. The phone is kept on that object, not on the Child row.
        ParseObject child = ParseQuery.getQuery("Child").whereEqualTo("parents", me).include("privateData").getFirst();
        assertEquals("Tim Tester", Utils.fullName(child));
        assertEquals("4th grade", Utils.gradeStringFromDate(child.getDate("dob")));
        assertEquals("2155550123", child.getParseObject("privateData").getString("phone"));
        assertEquals(Arrays.asList("Peanut allergy"), child.getList("instructions"));
        assertNotNull(child.getParseFile("picture"));

        UserProfileActivity again = ownProfile();
        // The family layout must list the first name as its own text item. The SetupRideActivity
        // rider list must show the full name.
        assertTrue(Host.pump(() -> Host.texts(again.familyLayout).contains("Tim"), 10000));
        SetupRideActivity setup = start(SetupRideActivity.class);
        assertTrue(Host.pump(() -> Host.texts(setup.segmentContainer).contains("Tim Tester"), 10000));
    }

    @Test
    public void editChildFromItsProfileComesBackFilledAndKeepsPicture() throws Exception {
        ParseObject child = savedChild();
        // The file name is read before the edit. An unchanged name afterwards shows that no new
        // picture was uploaded.
        String picture = child.getParseFile("picture").getName();
        ChildProfileActivity profile = childProfile(child);
        profile.navBar.btnRight.performClick();
        AddEditChildActivity form = Host.start(Host.awaitStarted(5000));
        // The edit form fills its inputs asynchronously, so the test waits for the first-name
        // input to have text before reading any input.
        assertTrue(Host.pump(() -> form.inputFirstName.getText().length() > 0, 10000));
        assertEquals("Tim Tester", form.inputFirstName.getText().toString());
        assertEquals("4th grade", form.inputDOB.getText().toString());
        assertEquals("Peanut allergy", form.inputSpecialInstructions.getText().toString());
        assertEquals("Edit Child", form.navBar.lblTitle.getText().toString());
        form.inputFirstName.setText("Tim");
        form.inputSpecialInstructions.setText("Booster seat");
        save(form);

        child.fetch();
        assertEquals(Arrays.asList("Booster seat"), child.getList("instructions"));
        // The full name is now the first name alone, so the removed last name was not kept.
        assertEquals("Tim", Utils.fullName(child));
        assertEquals(picture, child.getParseFile("picture").getName());
    }

    @Test
    public void childProfileShowsPhotoNameGradeInstructionsAndParents() throws Exception {
        ParseObject child = savedChild();
        // With instructions removed, the profile is expected to show "None" in their place.
        child.remove("instructions");
        child.save();
        ChildProfileActivity profile = childProfile(child);
        List<String> texts = Host.texts(profile.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Tim Tester", "4th grade", "None", "Parents", "Me")));
        View photo = profile.header.findViewById(R.id.imgPhoto);
        // The drawn photo's center pixel must be strongly blue and weakly red. Pure blue has blue
        // 255 and red 0; the thresholds allow for the color shifts of the JPEG round trip.
        assertTrue(Host.pump(() -> Color.blue(centerPixel(photo)) > 200 && Color.red(centerPixel(photo)) < 60, 10000));
    }

    @Test
    public void blankNameIsRefused() throws Exception {
        ParseUser me = signInComplete("Ann");
        AddEditChildActivity form = start(AddEditChildActivity.class);
        form.inputFirstName.setText("");
        // Done is pressed with an empty first name. The refusal message must be on screen right
        // after the click.
        form.navBar.btnRight.performClick();
        assertTrue(Host.texts(Host.screen(form)).contains("Please provide a valid name."));
        // After two more seconds of pumping, the form must still be open and no Child with this
        // parent may exist.
        Host.pump(2000);
        assertFalse(form.isFinishing());
        assertEquals(0, ParseQuery.getQuery("Child").whereEqualTo("parents", me).count());
    }

    /** A signed-in Ann with a child Tim Tester, 4th grade, a picture and instructions, saved as the form does. */
    private ParseObject savedChild() throws Exception {
        signInComplete("Ann");
        ParseObject child = ParseObject.create("Child");
        child.put("firstName", "Tim");
        child.put("lastName", "Tester");
        // dateForGrade(7) gives the birth date that reads back as the grade label the other tests
        // expect.
        child.put("dob", Utils.dateForGrade(7));
        child.put("instructions", Arrays.asList("Peanut allergy"));
        child.put("picture", new ParseFile("c.jpg", bluePicture()));
        child.save();
        return child;
    }

    private UserProfileActivity ownProfile() {
        Intent intent = new Intent(app, UserProfileActivity.class);
        intent.putExtra("cacheId", MyApplication.cacheParseObject(ParseUser.getCurrentUser()));
        UserProfileActivity profile = Host.start(intent);
        // The pump's result is ignored. If the family layout stays empty for 10 s, the caller's
        // own checks fail instead.
        Host.pump(() -> profile.familyLayout.getChildCount() > 0, 10000);
        return profile;
    }

    private ChildProfileActivity childProfile(ParseObject child) {
        Intent intent = new Intent(app, ChildProfileActivity.class);
        intent.putExtra("cacheId", MyApplication.cacheParseObject(child));
        ChildProfileActivity profile = Host.start(intent);
        // The wait lasts until the Parents section is rendered and the edit button is visible, so
        // callers can click btnRight at once.
        Host.pump(() -> Host.texts(profile.getWindow().getDecorView()).contains("Parents")
                && profile.navBar.btnRight.getVisibility() == View.VISIBLE, 10000);
        return profile;
    }

    private static void pickGrade(AddEditChildActivity form, int grade) {
        form.inputDOB.performClick();
        Host.pump(300);
        PickerDialog picker = null;
        // Every fragment attached to the form is checked, and the last PickerDialog found is used.
        for (Fragment f : form.getSupportFragmentManager().getFragments()) {
            if (f instanceof PickerDialog) picker = (PickerDialog) f;
        }
        ((NumberPicker) picker.getView().findViewById(R.id.picker)).setValue(grade);
        picker.getView().findViewById(R.id.btnDone).performClick();
        Host.pump(300);
    }

    /** The user taps the photo, chooses Photo Library and picks a picture; the host answers the pick. */
    private void pickPhoto(AddEditChildActivity form) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        form.imgPhoto.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the chooser list is the Photo Library entry. performItemClick with a null
        // view still calls the list's item listener for that position.
        menu.getListView().performItemClick(null, 2, 2);
        // The recorded pick intent is answered with RESULT_OK and a file URI to a blue JPEG just
        // written to the cache dir, the way a gallery returns a pick.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        File file = new File(app.getCacheDir(), "kid.jpg");
        Files.write(file.toPath(), bluePicture());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static byte[] bluePicture() {
        // A 40x40 ARGB bitmap is filled with pure blue and compressed as JPEG at quality 90. The
        // same bytes serve as the uploaded picture and as the picked file.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int centerPixel(View view) {
        // The view is drawn into a bitmap of its current size, and the pixel at half its width and
        // half its height is returned.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void save(AddEditChildActivity form) {
        form.navBar.btnRight.performClick();
        // isFinishing turns true once the form closes after its save, so callers can query the
        // saved data when this returns.
        assertTrue(Host.pump(form::isFinishing, 10000));
    }
}
