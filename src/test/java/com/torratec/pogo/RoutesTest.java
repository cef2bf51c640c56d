/*
 * Robolectric tests of route posts: finding matching routes with place filters, the create wizard
 * reached from the first-run intro, editing and deleting one's own post, messaging a route's
 * driver, and the size of the search bias box. postRoute writes posts to the backend directly as
 * the current user. Screens are opened with open(), which records each controller so the @After
 * method can pause, stop and destroy it. The UI is driven by text: find matches a shown,
 * non-editable TextView exactly, scrollTo pages RecyclerViews to reach it, and tap clicks its
 * nearest clickable ancestor.
 */
package com.torratec.pogo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.RoutesDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Discover, create a route post, edit/delete my route posts, message a route's driver. */
public class RoutesTest extends AppTest {

    @Test
    public void discoverListsMatchingRouteAndOpensIt() throws Exception {
        signInComplete("Ann");
        // newPhone supplies a suffix that sets this post's title apart from other titles on
        // screen, since matching is by exact text.
        String title = "School run " + newPhone();
        ParseObject route = postRoute(title);
        // A second user searches, so the route found was posted by someone else.
        signInComplete("Bea");
        MyApplication.setRideParams(null);
        MainActivity main = open(new Intent(app, MainActivity.class));
        assertTrue(Host.pump(() -> main.findViewById(R.id.btnFilter) != null, 10000));
        // The filter button is pressed once to open the filter and again, after the places are
        // picked, to run the search.
        main.findViewById(R.id.btnFilter).performClick();
        pickPlace(main, main.findViewById(R.id.btnPickup), "Brookhaven Elementary", "Brookhaven Elementary School", null);
        pickPlace(main, main.findViewById(R.id.btnDropoff), "Stonegate Academy", "Stonegate Academy", null);
        // The picked pickup is stored in the ride params as a Utils.Location.
        assertEquals("Brookhaven Elementary School", ((Utils.Location) MyApplication.getRideParams().get("pickup")).address);
        main.findViewById(R.id.btnFilter).performClick();
        assertTrue(Host.pump(() -> Host.texts(main.getWindow().getDecorView()).contains("Members with a similar route"), 15000));

        tap(main.getWindow().getDecorView(), title);
        // started skips other activities, such as the first-run intro, until the details screen is
        // started.
        Intent details = started(RoutePostDetailsActivity.class);
        assertEquals(route.getObjectId(), MyApplication.getCachedParseObject(details.getStringExtra("cacheId")).getObjectId());
        // open runs the details screen through its full setup before its texts are read.
        List<String> texts = Host.texts(open(details).getWindow().getDecorView());
        assertTrue(texts.contains(title));
        assertTrue(texts.contains("Message to request a ride"));

        // The type filter runs the search again: without drives the drive route is gone.
        main.findViewById(R.id.btnFilter).performClick();
        // btnDrive toggles drive routes out of the filter. Pressing the filter button again reruns
        // the search.
        main.findViewById(R.id.filterView).findViewById(R.id.btnDrive).performClick();
        main.findViewById(R.id.btnFilter).performClick();
        View screen = main.getWindow().getDecorView();
        // Polls until the title is neither on screen nor reachable by scrolling any list.
        assertTrue(Host.pump(() -> find(screen, title) == null && !scrollTo(screen, title), 15000));
        // Deletes the post, so it does not stay in the backend after the test.
        route.delete();
    }

    @Test
    public void firstRunIntroLeadsToPostingARoute() throws Exception {
        ParseUser ann = signInComplete("Ann");
        open(new Intent(app, MainActivity.class));
        Intent intro = started(FTUERoutePostActivity.class);
        // opened.get(0) is the main activity; it is paused and stopped as if the intro had covered
        // it.
        opened.get(0).pause().stop();
        Activity ftue = open(intro);
        tap(ftue.getWindow().getDecorView(), "Next");
        tap(ftue.getWindow().getDecorView(), "Create a Route");
        CreateRoutePostActivity create = open(started(CreateRoutePostActivity.class));

        // btnAction moves the wizard on one page at a time: type, start, end, days, time, seats,
        // description, then preview.
        create.findViewById(R.id.pageRouteType).findViewById(R.id.btnDrive).performClick();
        // A non-null title makes pickPlace check that the picker shows that heading.
        pickPlace(create, create.findViewById(R.id.pageRouteStart).findViewById(R.id.btnLocation), "Brookhaven Elementary", "Brookhaven Elementary School", "Pick up address");
        create.btnAction.performClick();
        pickPlace(create, create.findViewById(R.id.pageRouteEnd).findViewById(R.id.btnLocation), "Stonegate Academy", "Stonegate Academy", "Drop off address");
        create.btnAction.performClick();
        create.findViewById(R.id.pageRouteDays).findViewById(R.id.btnMon).performClick();
        create.findViewById(R.id.pageRouteDays).findViewById(R.id.btnWed).performClick();
        create.btnAction.performClick();
        TextView leaveArrive = (TextView) create.findViewById(R.id.pageRouteTime).findViewById(R.id.lblTitle);
        // Tapping the link switches the time page from arrive to leave; after saving, the route's
        // isPickup reads true.
        tapLink(leaveArrive);
        assertEquals("What time do you need to leave?", leaveArrive.getText().toString());
        create.btnAction.performClick();
        ((EditText) create.findViewById(R.id.inputSeats)).setText("3");
        create.btnAction.performClick();
        ((EditText) create.findViewById(R.id.inputDescription)).setText("Room for two more kids.");
        create.btnAction.performClick();

        View preview = create.findViewById(R.id.postPreview);
        // The action button reads "Post my route" once the preview is ready.
        assertTrue(Host.pump(() -> "Post my route".equals(create.btnAction.getText().toString()), 15000));
        assertTrue(Host.texts(preview).contains("Old Town to Stonegate"));
        assertTrue(Host.texts(preview).stream().anyMatch(t -> t.startsWith("Leave ")));
        create.btnAction.performClick();
        assertTrue(Host.pump(create::isFinishing, 15000));

        ParseObject route = ParseQuery.getQuery("Route").whereEqualTo("driver", ann).getFirst();
        assertEquals("Old Town to Stonegate", route.getString("title"));
        // The same type value that postRoute uses for a drive route, chosen here with btnDrive.
        assertEquals(1, route.getInt("type"));
        assertTrue(route.getBoolean("isPickup"));
        assertEquals(Arrays.asList("Mon", "Wed"), route.getList("daysDriving"));
        assertEquals(3, route.getInt("seats"));
        assertEquals("Room for two more kids.", route.getString("about"));
    }

    @Test
    public void myRoutesEditSavesAndDeleteRemoves() throws Exception {
        signInComplete("Ann");
        String title = "School run " + newPhone();
        ParseObject route = postRoute(title);
        MainActivity main = open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnMe).performClick();
        tap(main.getWindow().getDecorView(), "My Routes");
        // The route list is a dialog fragment, so the title is searched in the dialog's own
        // window.
        tap(dialog(main, RoutesDialog.class).getDialog().getWindow().getDecorView(), title);

        Intent edit = started(EditRoutePostActivity.class);
        EditRoutePostActivity editor = open(edit);
        assertEquals(title, editor.inputTitle.getText().toString());
        // postRoute set 2 seats and left the time as arrive.
        assertEquals("2", editor.inputSeats.getText().toString());
        assertEquals("What time do you need to arrive?", ((TextView) editor.btnTime.findViewById(R.id.lblTitle)).getText().toString());
        editor.inputTitle.setText("Morning school run");
        // Switching to leave should save isPickup true. With the 8:00 time from postRoute, the
        // route formats as "Leave 8:00 AM".
        tapLink((TextView) editor.btnTime.findViewById(R.id.lblTitle));
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(Host.pump(editor::isFinishing, 15000));
        // fetch reloads the route, so the checks see the saved values.
        route.fetch();
        assertEquals("Morning school run", route.getString("title"));
        assertTrue(route.getBoolean("isPickup"));
        assertEquals("Leave 8:00 AM", Utils.formatTimeForRoute(route));

        // The same edit intent is opened again, giving a fresh editor for the delete path.
        EditRoutePostActivity deleter = open(edit);
        // btnTest brings up the choice that holds "Delete".
        deleter.findViewById(R.id.btnTest).performClick();
        assertTrue(Host.texts(Host.screen(deleter)).contains("Delete"));
        tap(Host.screen(deleter), "Delete");
        assertTrue(Host.pump(deleter::isFinishing, 15000));
        // A find that returns an empty list proves the row is gone without throwing, as get would
        // for a missing object.
        assertTrue(ParseQuery.getQuery("Route").whereEqualTo("objectId", route.getObjectId()).find().isEmpty());
    }

    @Test
    public void messageToARoutesDriverOpensTheChat() throws Exception {
        ParseUser ann = signInComplete("Ann");
        ParseObject route = postRoute("School run " + newPhone());
        signInComplete("Bea");
        // Queried again with the driver included, so the details and compose screens can show the
        // driver's name.
        route = ParseQuery.getQuery("Route").include("driver").get(route.getObjectId());
        Intent intent = new Intent(app, RoutePostDetailsActivity.class).putExtra("cacheId", MyApplication.cacheParseObject(route));
        Activity details = open(intent);
        tap(details.getWindow().getDecorView(), "Message to request a ride");

        CreateRoutePostMessageActivity compose = open(started(CreateRoutePostMessageActivity.class));
        assertTrue(Host.texts(compose.getWindow().getDecorView()).contains("Send a message to Ann"));
        // Sending with no text shows an alert and must not start any activity.
        compose.btnSend.performClick();
        assertTrue(Host.texts(Host.screen(compose)).contains("Please enter a message to send."));
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(Host.nextStarted());

        compose.inputMessage.setText("Could my son ride with you on Mondays?");
        compose.btnSend.performClick();
        Intent chat = started(ChatActivity.class);
        ParseObject chatObject = MyApplication.getCachedParseObject(chat.getStringExtra("cacheId"));
        List<ParseObject> members = chatObject.getList("members");
        // The chat has two members, one of them the route's driver.
        assertEquals(2, members.size());
        assertTrue(members.get(0).getObjectId().equals(ann.getObjectId()) || members.get(1).getObjectId().equals(ann.getObjectId()));
        ParseObject message = ParseQuery.getQuery("Message").whereEqualTo("to", chatObject).getFirst();
        assertEquals("Could my son ride with you on Mondays?", message.getString("message"));
        assertTrue(compose.isFinishing());
        route.delete();
    }

    /** The picker's search bias is a box about 200 km wide around the user (computeBounds takes km). */
    @Test
    public void searchBiasBoxIsMeasuredInKilometres() {
        // A half-width of 100 km on each side of the centre gives a box 200 km wide, that is
        // 200000 m, with 2000 m of tolerance. The width is measured along the centre latitude from
        // the west edge to the east edge.
        LatLngBounds bounds = Utils.computeBounds(new LatLng(40.12, -75.27), 100);
        double width = SphericalUtil.computeDistanceBetween(
                new LatLng(bounds.getCenter().latitude, bounds.southwest.longitude),
                new LatLng(bounds.getCenter().latitude, bounds.northeast.longitude));
        assertEquals(200000, width, 2000);
    }

    /** A drive route of the current user from Brookhaven Elementary to Stonegate Academy, Mondays 8:00 AM, as the wizard saves it; the server sets its driver. */
    private static ParseObject postRoute(String title) throws Exception {
        // Only the 8:00 time of day matters later, where it is shown as "Leave 8:00 AM".
        // Milliseconds are not cleared.
        Calendar eight = Calendar.getInstance();
        eight.set(2026, Calendar.JANUARY, 5, 8, 0, 0);
        ParseObject route = Utils.RouteBuilder.create(null).setTitle(title).setType(1)
                .setPickup(new Utils.Location(place("Brookhaven Elementary School", "210 School Lane", "pogo-place-01", 40.1212, -75.2921)))
                .setDropoff(new Utils.Location(place("Stonegate Academy", "1200 Stonegate Boulevard", "pogo-place-14", 40.1497, -75.2459)))
                .setTime(eight.getTime()).setSeats(2).setAbout("Happy to take kids from Old Town.").get();
        // daysDriving is set on the built object before saving; the discover test filters only on
        // places.
        route.put("daysDriving", Arrays.asList("Mon"));
        route.save();
        return route;
    }

    private static ParseObject place(String name, String address, String placeId, double lat, double lng) {
        ParseObject place = new ParseObject("Place");
        place.put("name", name);
        place.put("address", address);
        place.put("placeID", placeId);
        place.put("location", new ParseGeoPoint(lat, lng));
        return place;
    }

    /**
     * Opens the location picker with the button, checks its title, types and taps the suggestion
     * named so.
     */
    private static void pickPlace(FragmentActivity activity, View button, String search, String name, String title) throws Exception {
        button.performClick();
        DialogFragment picker = dialog(activity, LocationPickerDialog.class);
        View root = picker.getDialog().getWindow().getDecorView();
        // A null title skips the heading check.
        if (title != null) assertTrue(Host.texts(root).contains(title));
        ((EditText) root.findViewById(R.id.searchText)).setText(search);
        // Waits for a suggestion whose whole text equals the name.
        assertTrue(Host.pump(() -> find(root, name) != null, 10000));
        tap(root, name);
        // The picker counts as closed when its dialog is gone or no longer showing.
        assertTrue(Host.pump(() -> picker.getDialog() == null || !picker.getDialog().isShowing(), 10000));
        Host.pump(200);
    }

    /** The showing dialog fragment of this class. */
    private static DialogFragment dialog(FragmentActivity activity, Class<?> cls) {
        // Keeps the last fragment of the class whose dialog exists.
        DialogFragment[] found = new DialogFragment[1];
        Host.pump(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null) found[0] = (DialogFragment) f;
            }
            return found[0] != null;
        }, 5000);
        // Fails with the class name if no dialog showed within 5 s.
        assertNotNull(cls.getSimpleName() + " not shown", found[0]);
        return found[0];
    }

    /** Starts an activity as the system would; it is stopped after the test, so its receivers go. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The class is loaded from the intent's component name. The unchecked cast gives callers
        // the activity type they expect.
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        controller.windowFocusChanged(true);
        // Recorded so the @After method can take the activity down.
        opened.add(controller);
        return Host.settled(controller.get());
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeActivities() {
        // Pauses, stops and destroys each recorded activity. A RuntimeException from one already
        // paused or finished is swallowed, so the rest still close.
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or finished
            }
        }
    }

    /** Pumps until the app starts an activity of this class, skipping others (the first-run intro). */
    private static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        Host.pump(() -> {
            // Each poll drains every queued intent. Intents for other classes are discarded, so
            // they cannot be awaited afterwards.
            for (Intent next; (next = Host.nextStarted()) != null; ) {
                if (next.getComponent().getClassName().equals(cls.getName())) found[0] = next;
            }
            return found[0] != null;
        }, 15000);
        assertNotNull(cls.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** Taps the text, scrolling the lists to it when it is not on screen: the nearest clickable view holding it. */
    private static void tap(View root, String text) {
        // Polls until the text is visible or a list has been scrolled to it. The assert below
        // catches the case where neither happens.
        Host.pump(() -> find(root, text) != null || scrollTo(root, text), 15000);
        View view = find(root, text);
        assertNotNull("no " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Host.pump(100);
    }

    /**
     * Scrolls each RecyclerView one position at a time, pumping 20 ms so the rows are laid out. It
     * stops at the first hit and leaves the list scrolled there.
     */
    private static boolean scrollTo(View view, String text) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                Host.pump(20);
                if (find(list, text) != null) return true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Descends only while the current group is shown, so hidden lists are never
                // scrolled.
                if (view.isShown() && scrollTo(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        // The whole text must be equal. EditText is excluded, so text typed into a search box
        // never counts as a match.
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the link in a label (the leave/arrive word). */
    private static void tapLink(TextView label) {
        ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0].onClick(label);
    }
}
