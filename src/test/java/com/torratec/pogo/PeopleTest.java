/*
 * Covers the user profile screen and the contacts screen against the backend, using test users
 * whose names carry the per-run tag, a random int in base 36 (35 gives "z"). Tests build their
 * state while signed in as each user in turn, sign out, and then drive screens as the viewing
 * user. Host.pump polls until the expected texts or server records appear. row finds a list row by
 * its text for taps, connect carries out a request and its acceptance through cloud functions, and
 * addPhoneContact writes device contacts for the contacts screen to match.
 */
package com.torratec.pogo;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.ConnectionView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user profile and connection requests, and the contacts and connections. */
@Config(qualifiers = "w360dp-h1200dp")
public class PeopleTest extends AppTest {

    /** A name part unique to this run, so searches and lists find only this run's people. */
    private final String tag = Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);

    @Test
    public void profileConnectMessageRideAndAccept() throws Exception {
        // Bea's about, neighborhood and location feed the texts asserted once Ann views the
        // profile.
        ParseUser bea = signInComplete("Bea" + tag);
        String beaPhone = bea.getString("phone");
        bea.put("about", "Two kids at Oak school.");
        bea.put("neighborhood", "Northside");
        bea.put("location", new ParseGeoPoint(40.14, -75.27));
        bea.save();
        // Saved while Bea is signed in; her profile is expected to list this child's first name.
        ParseObject child = new ParseObject("Child");
        child.put("firstName", "Kit");
        child.save();
        // Reloads Bea from the server before reading her publicUser pointer.
        ParseObject beaPublic = bea.fetch().getParseObject("publicUser");
        ParseUser.logOut();
        ParseUser ann = signInComplete("Ann" + tag);

        Intent intent = new Intent(app, UserProfileActivity.class);
        // Caches an id-only PublicUser, so the screen has to load Bea's data itself before the
        // texts appear.
        intent.putExtra("cacheId", MyApplication.cacheParseObject(ParseObject.createWithoutData("PublicUser", beaPublic.getObjectId())));
        final UserProfileActivity profile = Host.start(intent);
        final View btnConnect = profile.findViewById(R.id.btnConnect);
        // Waits up to 15 seconds for both the child's name and the Connect button, since they
        // appear only after loading.
        assertTrue(Host.pump(() -> Host.texts(profile.getWindow().getDecorView()).contains("Kit")
                && btnConnect.isShown(), 15000));
        List<String> seen = Host.texts(profile.getWindow().getDecorView());
        assertTrue(seen.toString(), seen.contains("Bea" + tag + " Tester"));
        assertTrue(seen.toString(), seen.contains("Two kids at Oak school."));
        assertTrue(seen.toString(), seen.contains("Northside | 1.4 miles away"));

        btnConnect.performClick();
        // Connect asks for confirmation; the positive button sends the request, after which the
        // button must be hidden.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.pump(() -> !btnConnect.isShown(), 10000));

        profile.findViewById(R.id.btnMsg).performClick();
        Intent chat = Host.awaitStarted(10000);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is passed through the object cache, and its members list must include Bea's
        // user id.
        List<ParseObject> members = MyApplication.getCachedParseObject(chat.getStringExtra("cacheId")).getList("members");
        assertTrue(ids(members).contains(bea.getObjectId()));

        profile.findViewById(R.id.btnRide).performClick();
        Intent ride = Host.awaitStarted(5000);
        assertEquals(SetupRideActivity.class.getName(), ride.getComponent().getClassName());
        // The ride screen gets its invitees from the application's shared ride params rather than
        // from the intent; the first invitee is Bea's user.
        List<ParseObject> invites = (List<ParseObject>) MyApplication.getRideParams().get("invites");
        assertEquals(bea.getObjectId(), invites.get(0).getObjectId());

        // Bea accepts from her Notifications tab.
        ParseUser.logOut();
        signIn(beaPhone);
        final MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnNotifications).performClick();
        // Bea's feed shows Ann's request as a row starting with Ann's name, and that row's
        // btnAction1 accepts it.
        assertTrue(Host.pump(() -> row(main.getWindow().getDecorView(), "Ann" + tag) != null, 15000));
        row(main.getWindow().getDecorView(), "Ann" + tag).findViewById(R.id.btnAction1).performClick();
        final ParseRole beaRole = (ParseRole) ParseUser.getCurrentUser().getParseObject("friendsRole");
        // The connection is checked in both directions: Ann in Bea's friendsRole users, then Bea
        // in Ann's.
        assertTrue(Host.pump(() -> ids(beaRole.getUsers().getQuery().find()).contains(ann.getObjectId()), 10000));
        ParseRole annRole = (ParseRole) ParseUser.getQuery().get(ann.getObjectId()).getParseObject("friendsRole");
        assertTrue(ids(annRole.getUsers().getQuery().find()).contains(bea.getObjectId()));
    }

    @Test
    public void contactsShowFriendsNearbySearchAndInvitePhoneContact() throws Exception {
        // A place of this run's own, so the people nearby are this run's.
        ParseGeoPoint here = new ParseGeoPoint(20 + new Random().nextDouble() * 10, -150 + new Random().nextDouble() * 10);
        ParseUser fay = signInAt("Fay" + tag, here);
        String fayPhone = fay.getString("phone");
        ParseUser.logOut();
        signInAt("Ned" + tag, here);
        ParseUser.logOut();
        // Ann signs in last at the same point, connects to Fay and ends signed in as Ann; Ned
        // stays unconnected and is expected under People you may know.
        connect(fay, fayPhone, signInAt("Ann" + tag, here).getString("phone"));
        // Dan and Abe are added only as device contacts, with fresh numbers from newPhone.
        String danPhone = newPhone();
        addPhoneContact("Dan Nopogo", danPhone);
        addPhoneContact("Abe Nopogo", newPhone());

        final ContactSearchActivity screen = openContacts();
        boolean listed = Host.pump(() -> {
            List<String> t = Host.texts(screen.getWindow().getDecorView());
            return t.contains("Pogo friends") && t.contains("Fay" + tag + " Tester")
                    && t.contains("Dan Nopogo") && t.contains("People you may know") && t.contains("Ned" + tag + " Tester");
        }, 20000);
        List<String> shown = Host.texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), listed);
        // Abe must be listed before Dan, checked by index within the screen's texts.
        assertTrue(shown.toString(), shown.indexOf("Abe Nopogo") >= 0 && shown.indexOf("Abe Nopogo") < shown.indexOf("Dan Nopogo"));

        row(screen.getWindow().getDecorView(), "Dan Nopogo").findViewById(R.id.btnConnect).performClick();
        // The invite is looked up by Dan's number with a "1" prefix in its phoneNumbers; its
        // firstName "Dan" comes from the first word of "Dan Nopogo".
        final ParseQuery<ParseObject> invite = ParseQuery.getQuery("Invite").whereContainsAll("phoneNumbers", Collections.singletonList("1" + danPhone));
        assertTrue(Host.pump(() -> invite.count() == 1, 10000));
        assertEquals("Dan", invite.getFirst().getString("firstName"));

        ((EditText) screen.findViewById(R.id.searchText)).setText("ned" + tag);
        assertTrue(Host.pump(() -> {
            List<String> t = Host.texts(screen.getWindow().getDecorView());
            return t.contains("Ned" + tag + " Tester") && !t.contains("Fay" + tag + " Tester") && !t.contains("Dan Nopogo");
        }, 15000));
    }

    /** Utils.getLocalAndPogoContacts hands the matched Pogo users to the screen. */
    @Test
    public void phoneContactOnPogoIsListedOnPogo() throws Exception {
        ParseUser bea = signInComplete("Bea" + tag);
        String beaPhone = bea.getString("phone");
        ParseUser.logOut();
        signInComplete("Ann" + tag);
        addPhoneContact("Bea From Phone", beaPhone);

        final ContactSearchActivity screen = openContacts();
        assertTrue(Host.pump(() -> Host.texts(screen.getWindow().getDecorView()).contains("Bea" + tag + " Tester"), 20000));
        List<String> seen = Host.texts(screen.getWindow().getDecorView());
        // The heading must sit directly before Bea's Pogo name, and the phone contact's own name
        // must not be listed at all.
        assertTrue(seen.toString(), seen.indexOf("My Phone Contacts On Pogo") == seen.indexOf("Bea" + tag + " Tester") - 1);
        assertFalse(seen.contains("Bea From Phone"));
    }

    /**
     * Signs up a complete user and overwrites their location with the given point.
     */
    private static ParseUser signInAt(String firstName, ParseGeoPoint location) throws Exception {
        ParseUser user = signInComplete(firstName);
        user.put("location", location);
        user.save();
        return user;
    }

    /** The Me tab's "My Contacts" row opens the contacts screen, after the contacts permission. */
    private ContactSearchActivity openContacts() {
        // Granted up front, so that tapping the row goes on to open the contacts screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnMe).performClick();
        Host.pump(() -> row(main.getWindow().getDecorView(), "My Contacts") != null, 5000);
        while (Host.nextStarted() != null) { } // screens the app opened at its start
        row(main.getWindow().getDecorView(), "My Contacts").performClick();
        // Starts whatever the tap launches within 5 seconds and returns it as the contacts screen.
        return Host.start(Host.awaitStarted(5000));
    }

    /** One device contact, the way the phone's contacts app writes it: a raw contact, then its data rows. */
    private void addPhoneContact(String name, String phone) {
        ContentValues raw = new ContentValues();
        // A null account name makes a raw contact with no sync account; the new id is the last
        // path segment of the returned URI.
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        String id = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment();
        dataRow(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        dataRow(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
    }

    /**
     * Writes one Data row that ties a value of the given mime type, such as the display name or
     * the phone number, to the raw contact.
     */
    private void dataRow(String rawId, String mimeType, String key, String value) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        row.put(key, value);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** The signed-in user asks to connect and the other accepts, through the backend; ends signed in again. */
    private void connect(ParseUser other, String otherPhone, String myPhone) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // The request names the other user's public user; the same params map is later reused with
        // the request Notification's objectId.
        params.put("objectId", other.fetch().getParseObject("publicUser").getObjectId());
        ParseCloud.callFunction("RequestConnection", params);
        ParseUser.logOut();
        signIn(otherPhone);
        // The newest Notification of type 2 addressed to the other user is taken as the request
        // just made.
        ParseObject request = ParseQuery.getQuery("Notification").whereEqualTo("type", 2).whereEqualTo("user", ParseUser.getCurrentUser()).orderByDescending("createdAt").getFirst();
        params.put("objectId", request.getObjectId());
        ParseCloud.callFunction("AcceptConnectionRequest", params);
        ParseUser.logOut();
        signIn(myPhone);
    }

    private static List<String> ids(List<? extends ParseObject> objects) {
        List<String> out = new ArrayList<>();
        for (ParseObject o : objects) out.add(o.getObjectId());
        return out;
    }

    /** The list row (clickable cell or ConnectionView) of a shown text starting with the given one, or null. */
    private static View row(View root, String text) {
        // Searches depth first, so the first shown TextView whose text starts with the prefix
        // wins; for example, "Ann" plus the tag matches "Ann<tag> Tester".
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(text)) {
            View row = root;
            while (!row.hasOnClickListeners() && !(row instanceof ConnectionView)) row = (View) row.getParent();
            return row;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = row(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
