/*
 * Exercises the group features against the running backend. These cover creating and editing
 * groups, subgroups, the profile tabs, joining by code or by request, and invites by link,
 * contacts and notifications. They also cover search, the handling of an ended session and the
 * members map. Tests switch users with ParseUser.become on saved session tokens, so one user sets
 * up a group and another acts on it. Lists are read through the RecyclerAdapter's TableMap:
 * cellWith and cellWithNotification find rows by cell id and attached object, and holder scrolls a
 * row into view to reach its item view. Map markers and listeners are read by reflection on
 * GoogleMap's private fields.
 */
package com.torratec.pogo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create/edit a group, its profile, join/leave, invites, search and the members map. */
public class GroupsTest extends AppTest {

    @Test
    public void createThenEditGroup() throws Exception {
        ParseUser ann = signInComplete("Ann");
        AddEditGroupActivity add = start(AddEditGroupActivity.class);
        // The form is filled only after the theme list has entries; the saved group must carry a
        // theme, as checked below.
        assertTrue(Host.pump(() -> add.themeList.getChildCount() > 0, 15000));
        // word() keeps names unique across runs, so the name query below finds only this group.
        String name = "Create " + word();
        add.inputName.setText(name);
        add.inputZip.setText("19091");
        add.inputAbout.setText("School runs");
        // Choosing btnPublic gives the saved group the type 1 asserted below.
        add.findViewById(R.id.btnPublic).performClick();
        add.navBar.btnRight.performClick();
        // The invite screen opens over the new group's profile.
        assertEquals(GroupInviteActivity.class.getName(), Host.awaitStarted(15000).getComponent().getClassName());
        assertEquals(GroupProfileActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        ParseObject group = ParseQuery.getQuery("Group").whereEqualTo("name", name).getFirst();
        assertEquals(1, group.getInt("type"));
        assertEquals(ann.getObjectId(), group.getParseObject("admin").getObjectId());
        // The form has no location input, so the saved point is checked only to within 0.01 degree
        // of latitude.
        assertEquals(40.145, group.getParseGeoPoint("location").getLatitude(), 0.01);
        assertNotNull(group.getParseObject("theme"));

        // An invite is added straight to the group so the edit screen has exactly one invite to
        // list.
        group.add("invites", ann.getParseObject("publicUser"));
        group.save();

        // Edit from the admin menu: the code switch shows the code; a pause and resume lists the invites once.
        ActivityController<AddEditGroupActivity> edit = Robolectric.buildActivity(AddEditGroupActivity.class,
                new Intent(app, AddEditGroupActivity.class).putExtra("groupId", group.getObjectId())).setup();
        // The edit screen is built with an ActivityController instead of Host.start so the test
        // can pause and resume it. get returns its activity.
        AddEditGroupActivity e = edit.get();
        // The loaded group's name and the join code label are both filled asynchronously, so the
        // test waits for both.
        assertTrue(Host.pump(() -> name.equals(e.inputName.getText().toString()) && e.lblCode.length() > 0, 15000));
        Host.pump(1000);
        // Pausing and resuming loads the invites again. A count of one afterwards shows the list
        // was replaced and not appended to.
        edit.pause().resume();
        Host.pump(2000);
        assertEquals(1, e.inviteList.getChildCount());
        // The group type choice is hidden when editing.
        assertEquals(View.GONE, e.findViewById(R.id.groupTypeContainer).getVisibility());
        e.switchCode.setChecked(true);
        e.inputAbout.setText("School and soccer runs");
        e.navBar.btnRight.performClick();
        // The group is fetched again only after the screen has closed following its save.
        assertTrue(Host.pump(e::isFinishing, 15000));
        group.fetch();
        assertTrue(group.getBoolean("codeEnabled"));
        assertEquals("School and soccer runs", group.getString("description"));
    }

    @Test
    public void addCarpoolMakesSubgroupOfCommunity() throws Exception {
        signInComplete("Ann");
        // newGroup(1) makes a group of the same type that the public choice saved in the test
        // above.
        ParseObject community = newGroup(1);
        GroupProfileActivity profile = openProfile(community);
        assertTrue(Host.pump(() -> profile.tabsView.getVisibility() == View.VISIBLE, 15000));
        // The second tab holds the related groups. Its header's action button appears once the tab
        // has loaded, and it opens AddEditGroupActivity for the new subgroup.
        profile.btnTab2.performClick();
        View addCarpool = profile.relatedGroupsHeaderView.findViewById(R.id.btnAction);
        assertTrue(Host.pump(() -> addCarpool.getVisibility() == View.VISIBLE, 15000));
        addCarpool.performClick();
        AddEditGroupActivity add = Host.start(Host.awaitStarted(5000));
        assertTrue(Host.pump(() -> add.themeList.getChildCount() > 0, 15000));
        String name = "Sub " + word();
        add.inputName.setText(name);
        add.inputZip.setText("19090");
        add.inputAbout.setText("Morning carpool");
        add.navBar.btnRight.performClick();
        assertNotNull(Host.awaitStarted(15000));
        ParseObject sub = ParseQuery.getQuery("Group").whereEqualTo("name", name).getFirst();
        // The new group's parent pointer must be the community it was added from.
        assertEquals(community.getObjectId(), sub.getParseObject("parent").getObjectId());

        // A freshly opened profile loads the related groups again; the subgroup row is expected
        // there.
        GroupProfileActivity again = openProfile(community);
        assertTrue(Host.pump(() -> again.tabsView.getVisibility() == View.VISIBLE, 15000));
        again.btnTab2.performClick();
        assertTrue(Host.pump(() -> cellWith(rows(again), "group", sub) >= 0, 15000));
    }

    @Test
    public void profileShowsRidesMessagesMembers() throws Exception {
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        GroupProfileActivity p = openProfile(group);
        // An empty_rides cell means the rides tab loaded with no rides. The header labels are read
        // only after that.
        assertTrue(Host.pump(() -> cellWith(rows(p), "empty_rides", null) >= 0, 15000));
        assertEquals(group.getString("name"), p.lblName.getText().toString());
        // The creator is counted as the group's only member.
        assertEquals("Carpool Group | 1 member", p.lblDetails.getText().toString());
        assertEquals("Messages", ((TextView) p.btnTab2.findViewById(R.id.lblTitle)).getText().toString());

        p.btnTab2.performClick();
        assertTrue(Host.pump(() -> cellWith(rows(p), "postComment", null) >= 0, 15000));
        // Tapping the postComment row shows the message fragment, which is found under an empty
        // tag.
        clickRow(rows(p), cellWith(rows(p), "postComment", null));
        Fragment dialog = fragment(p, "");
        ((EditText) dialog.getView().findViewById(R.id.inputMessage)).setText("Running late today");
        ((NavigationBar) dialog.getView().findViewById(R.id.navBar)).btnRight.performClick();
        // A message cell must appear in the list, and exactly one Message addressed to the group
        // must exist on the server.
        assertTrue(Host.pump(() -> cellWith(rows(p), "message", null) >= 0, 15000));
        assertEquals(1, ParseQuery.getQuery("Message").whereEqualTo("to", group).count());

        p.btnTab3.performClick();
        // The members tab must list the creator under a cell with the id admin.
        assertTrue(Host.pump(() -> cellWith(rows(p), "admin", null) >= 0, 15000));
    }

    @Test
    public void failedRideLoadDoesNotCrash() throws Exception {
        signInComplete("Ann");
        GroupProfileActivity p = openProfile(newGroup(0));
        assertTrue(Host.pump(() -> cellWith(rows(p), "empty_rides", null) >= 0, 15000));
        // Reopening the Rides tab: its query is answered, then the session ends before GetBatchRideData is asked.
        p.btnTab1.performClick();
        Thread.sleep(3000);
        expireSession();
        // The app is expected to react to the failed call by opening OutdoorsActivity;
        // awaitStarted waits up to 15 s for that start.
        Intent next = Host.awaitStarted(15000);
        assertEquals(OutdoorsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedMembershipCheckDoesNotOfferJoin() throws Exception {
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        // The second user signs in last, so they are current and not a member of the group made by
        // the first user.
        signInComplete("Bob");
        GroupProfileActivity p = openProfile(group);
        // The group fetch is answered; the session then ends before the membership check.
        Thread.sleep(3000);
        expireSession();
        Intent next = Host.awaitStarted(15000);
        // Together with the empty details label below, this shows the failure went to the sign-in
        // path and the screen was not set up.
        assertEquals(OutdoorsActivity.class.getName(), next.getComponent().getClassName());
        // The failed check is reported (sign-in again); the screen is not set up with a Join offer.
        assertEquals("", p.lblDetails.getText().toString());
    }

    @Test
    public void joinWithCodeThenLeave() throws Exception {
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        group.put("codeEnabled", true);
        group.save();
        // Once codes are enabled, the join code is read from the data map of the group's
        // privateData, so the test can type it.
        String code = (String) group.getParseObject("privateData").fetch().getMap("data").get("code");
        signInComplete("Bob");

        GroupProfileActivity p = openProfile(group);
        // Join is clicked only when the non-member action area is shown and its button is enabled.
        assertTrue(Host.pump(() -> p.outdoorsActions.isShown() && p.btnJoin.isEnabled(), 15000));
        // Backing out of the choice opens no code entry.
        p.btnJoin.performClick();
        ((DialogFragment) fragment(p, "join")).getDialog().onBackPressed();
        Host.pump(500);
        assertNull(p.getSupportFragmentManager().findFragmentByTag("code"));
        p.btnJoin.performClick();
        // fragmentButton waits for the join fragment's view, then clicks its code option.
        fragmentButton(p, "join", R.id.btnCode);
        Fragment codeDialog = fragment(p, "code");
        ((EditText) codeDialog.getView().findViewById(R.id.inputCode)).setText(code);
        codeDialog.getView().findViewById(R.id.btnOk).performClick();
        // After the code is accepted the screen switches to the member view, and the group's count
        // rises from 1 to 2.
        assertTrue(Host.pump(() -> p.isMember && p.tabsView.isShown(), 15000));
        assertEquals(2, group.fetch().getInt("count"));

        // btnRight opens a list dialog. Item 0 leads to a confirmation whose positive button
        // leaves the group. latestDialog pumps 200 ms first so each dialog is showing.
        p.navBar.btnRight.performClick();
        ((android.support.v7.app.AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving closes the screen and brings the count back to 1.
        assertTrue(Host.pump(p::isFinishing, 15000));
        assertEquals(1, group.fetch().getInt("count"));
    }

    @Test
    public void joinRequestAcceptedFromNotifications() throws Exception {
        // The first user's token is kept so the test can switch back to them to accept the
        // request.
        String annToken = signInComplete("Ann").getSessionToken();
        ParseObject group = newGroup(0);
        ParseUser bob = signInComplete("Bob");

        GroupProfileActivity p = openProfile(group);
        assertTrue(Host.pump(() -> p.btnJoin.isShown() && p.btnJoin.isEnabled(), 15000));
        p.btnJoin.performClick();
        fragmentButton(p, "join", R.id.btnRequest);
        // The join button's label reads "Request sent" once the request has been made.
        assertTrue(Host.pump(() -> "Request sent".equals(((TextView) p.btnJoin.findViewById(R.id.lbl)).getText().toString()), 15000));

        ParseUser.become(annToken);
        RecyclerView list = notifications();
        // The request shows in the first user's notifications as a type 0 notification. btnAction1
        // on that row accepts it.
        int row = cellWithNotification(list, 0);
        holder(list, row).findViewById(R.id.btnAction1).performClick();
        // Accepting raises the member count to 2. The relation query confirms the requester is in
        // members.
        assertTrue(Host.pump(() -> group.fetch().getInt("count") == 2, 15000));
        assertEquals(1, group.getRelation("members").getQuery().whereEqualTo("objectId", bob.getObjectId()).count());
    }

    @Test
    public void inviteByShareLinkAndContacts() throws Exception {
        ParseUser bob = signInComplete("Bob");
        String bobToken = bob.getSessionToken();
        signInComplete("Ann");
        // Two device contacts are written: one with the second user's phone and one with a number
        // no user has.
        addPhoneContact("Bob Tester", bob.getString("phone"));
        addPhoneContact("Cy Offline", "+15550107777");
        // Contacts permission is granted before the invite screen reads the contact list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ParseObject group = newGroup(0);

        GroupInviteActivity invite = Host.start(new Intent(app, GroupInviteActivity.class)
                .putExtra("cacheId", MyApplication.cacheParseObject(group)));
        invite.findViewById(R.id.btnShare).performClick();
        // The share fragment fills its link asynchronously. Copy must put exactly that text on the
        // clipboard.
        TextView lblLink = (TextView) fragment(invite, "share").getView().findViewById(R.id.lblLink);
        assertTrue(Host.pump(() -> lblLink.length() > 0, 10000));
        invite.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(lblLink.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Back closes the share fragment and leaves the invite screen for the next step.
        invite.onBackPressed();
        Host.pump(300);

        invite.findViewById(R.id.btnInvite).performClick();
        Host.pump(300);
        RecyclerView contacts = (RecyclerView) fragment(invite, "invite").getView().findViewById(R.id.recycler);
        assertTrue(Host.pump(() -> cellWith(contacts, "contactOnPogo", null) >= 0, 15000));
        // Selecting the known user's row and then the phone-only contact invites both. Done saves
        // the invites and closes the screen with RESULT_OK.
        clickRow(contacts, cellWith(contacts, "contactOnPogo", null));
        // A phone contact not on Pogo is listed too, and is invited by phone.
        clickRow(contacts, cellWith(contacts, "phoneContact", null));
        fragment(invite, "invite").getView().findViewById(R.id.btnDone).performClick();
        assertTrue(Host.pump(invite::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
        List<Object> invites = group.fetch().getList("invites");
        // The invites keep their order: the known user's public user object first, then an Invite
        // object made for the phone-only contact.
        assertEquals(bob.getParseObject("publicUser").getObjectId(), ((ParseObject) invites.get(0)).getObjectId());
        assertEquals("Invite", ((ParseObject) invites.get(1)).getClassName());

        // Bob accepts from his notifications and lands on the group.
        ParseUser.become(bobToken);
        RecyclerView list = notifications();
        // The invite shows as a type 1 notification. btnAction1 accepts it, while declineInvite
        // uses btnAction2 on the same kind of row.
        holder(list, cellWithNotification(list, 1)).findViewById(R.id.btnAction1).performClick();
        // This class's awaitStarted skips other screens that MainActivity opens and waits for the
        // group profile start.
        Intent opened = awaitStarted(GroupProfileActivity.class);
        assertEquals(2, group.fetch().getInt("count"));

        // As a member (not the admin), Bob's invite opens the share screen with the group.
        GroupProfileActivity p = Host.start(opened);
        assertTrue(Host.pump(() -> p.isMember, 15000));
        // doInvite, called for a member who is not the admin, must open ShareActivity titled with
        // the group's name.
        p.doInvite();
        ShareActivity share = Host.start(Host.awaitStarted(5000));
        assertTrue(Host.pump(() -> ((TextView) share.findViewById(R.id.lblLink)).length() > 0, 10000));
        assertEquals(group.getString("name"), ((TextView) share.findViewById(R.id.lblTitle)).getText().toString());
    }

    @Test
    public void declineInvite() throws Exception {
        ParseUser bob = signInComplete("Bob");
        String bobToken = bob.getSessionToken();
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        group.add("invites", bob.getParseObject("publicUser"));
        group.save();
        ParseUser.become(bobToken);

        RecyclerView list = notifications();
        // Declining must set the invite notification's status to 2 and leave the member count at
        // 1.
        holder(list, cellWithNotification(list, 1)).findViewById(R.id.btnAction2).performClick();
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Notification").whereEqualTo("group", group)
                .whereEqualTo("type", 1).whereEqualTo("status", 2).count() == 1, 15000));
        assertEquals(1, group.fetch().getInt("count"));
    }

    @Test
    public void searchFindsGroupAndTapOpensIt() throws Exception {
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        signInComplete("Bob");

        GroupSearchActivity search = start(GroupSearchActivity.class);
        ((EditText) search.findViewById(R.id.searchText)).setText(group.getString("name"));
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler);
        // Setting the search text starts the search; the result row is matched by its group's
        // objectId.
        assertTrue(Host.pump(() -> cellWith(list, "group", group) >= 0, 15000));
        clickRow(list, cellWith(list, "group", group));
        Intent opened = Host.awaitStarted(5000);
        assertEquals(GroupProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The profile intent carries a cache id, and resolving it through MyApplication must give
        // the tapped group.
        assertEquals(group.getObjectId(), MyApplication.getCachedParseObject(opened.getStringExtra("cacheId")).getObjectId());
    }

    @Test
    public void joinButtonOnSearchRowSendsRequest() throws Exception {
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        ParseUser bob = signInComplete("Bob");

        GroupSearchActivity search = start(GroupSearchActivity.class);
        ((EditText) search.findViewById(R.id.searchText)).setText(group.getString("name"));
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler);
        assertTrue(Host.pump(() -> cellWith(list, "group", group) >= 0, 15000));
        // The join button belongs to the search result row and is clicked only once shown.
        View join = holder(list, cellWith(list, "group", group)).findViewById(R.id.btnConnect);
        assertTrue(Host.pump(join::isShown, 10000));
        join.performClick();
        fragmentButton(search, "join", R.id.btnRequest);
        // A type 0 Notification for this group from the second user shows the request was sent
        // from the search row.
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Notification").whereEqualTo("group", group)
                .whereEqualTo("type", 0).whereEqualTo("fromUser", bob).count() == 1, 15000));
    }

    @Test
    public void membersMapShowsMembersAndOpensProfile() throws Exception {
        ParseUser bob = signInComplete("Bob");
        String bobToken = bob.getSessionToken();
        // The second user's location is moved so their marker can be told apart by latitude below.
        bob.put("location", new ParseGeoPoint(40.1452, -75.2524));
        bob.save();
        signInComplete("Ann");
        ParseObject group = newGroup(0);
        group.put("codeEnabled", true);
        group.save();
        String code = (String) group.getParseObject("privateData").fetch().getMap("data").get("code");
        String annToken = ParseUser.getCurrentUser().getSessionToken();
        ParseUser.become(bobToken);
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectId", group.getObjectId());
        params.put("code", code);
        // The JoinGroup cloud function, given the code, makes the second user a member without any
        // UI.
        ParseCloud.callFunction("JoinGroup", params);
        ParseUser.become(annToken);

        GroupProfileActivity p = openProfile(group);
        assertTrue(Host.pump(() -> p.tabsView.isShown(), 15000));
        p.btnTab3.performClick();
        // allMembers reaches 2 once both members have loaded.
        assertTrue(Host.pump(() -> p.allMembers.size() == 2, 15000));
        p.memberMapCell.findViewById(R.id.btnMap).performClick();
        UserMapActivity map = Host.start(Host.awaitStarted(5000));
        // The list reference is taken once and polled below, so markers added later to that same
        // list are seen.
        List<com.google.android.gms.maps.model.Marker> markers = mapField(map.map, "markers");
        assertTrue(Host.pump(() -> markers.size() == 2, 15000));
        com.google.android.gms.maps.model.Marker bobMarker = null;
        for (com.google.android.gms.maps.model.Marker m : markers) {
            // A marker matches within 0.001 degree of 40.1452. The admin's profile location of
            // 40.12 is 0.0252 away, so only the second user's marker matches.
            if (Math.abs(m.getPosition().latitude - 40.1452) < 0.001) bobMarker = m;
        }
        // The tap goes through the listener the screen set on the map, which must open that user's
        // profile.
        markerTap(map.map, bobMarker);
        Intent opened = Host.awaitStarted(5000);
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob.getObjectId(), MyApplication.getCachedParseObject(opened.getStringExtra("cacheId")).getObjectId());
    }

    // --- helpers ---

    private static String word() {
        // Example: nextInt returning 35 gives "Zqz". Values stay below 2^30, so the suffix has at
        // most six base-36 digits.
        return "Zq" + Integer.toString(new Random().nextInt(1 << 30), 36);
    }

    /** A group the signed-in user made (the backend makes them its admin and member). */
    private static ParseObject newGroup(int type) throws Exception {
        ParseObject g = ParseObject.create("Group");
        g.put("name", "Group " + word());
        g.put("type", type);
        g.put("zip", "19090");
        g.put("location", new ParseGeoPoint(40.1212, -75.2921));
        g.put("visible", true);
        g.put("description", "Rides to school");
        // getFirst throws a ParseException if no theme has this name, which fails the test during
        // setup.
        g.put("theme", ParseQuery.getQuery("Theme").whereEqualTo("name", "school").getFirst());
        g.save();
        return g;
    }

    private GroupProfileActivity openProfile(ParseObject group) {
        return Host.start(new Intent(app, GroupProfileActivity.class).putExtra("cacheId", MyApplication.cacheParseObject(group)));
    }

    private static RecyclerView rows(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row of the first cell with this id (and, if given, this object as its data), or -1. */
    private static int cellWith(RecyclerView list, String id, ParseObject object) {
        // Each cell's data may be a HashMap. Its "connection" entry is preferred, with
        // "parseObject" as the fallback. Objects are matched by objectId, so a separately fetched
        // copy of the same row still matches. A null object matches any cell with the id.
        TableMap map = ((RecyclerAdapter) list.getAdapter()).tableMap;
        for (int i = 0; i < map.cellCount(); i++) {
            TableMap.TableCell cell = map.getCell(i);
            if (!cell.id.equals(id)) continue;
            Object data = cell.data instanceof HashMap ? ((HashMap) cell.data).get("connection") : null;
            if (cell.data instanceof HashMap && data == null) data = ((HashMap) cell.data).get("parseObject");
            if (object == null || data instanceof ParseObject && object.getObjectId().equals(((ParseObject) data).getObjectId())) return i;
        }
        return -1;
    }

    private static int cellWithNotification(RecyclerView list, int type) {
        // The row goes into a one-element array because the lambda can only capture effectively
        // final locals. The scan reruns on every poll, so notifications that load late are still
        // found.
        final int[] row = {-1};
        assertTrue(Host.pump(() -> {
            TableMap map = ((RecyclerAdapter) list.getAdapter()).tableMap;
            for (int i = 0; i < map.cellCount(); i++) {
                Object data = map.getCell(i).data;
                if (data instanceof HashMap && ((HashMap) data).get("notification") instanceof ParseObject
                        && ((ParseObject) ((HashMap) data).get("notification")).getInt("type") == type) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 15000));
        return row[0];
    }

    private static View holder(RecyclerView list, int row) {
        // A row outside the visible area has no view holder. Scrolling to it and waiting up to 3 s
        // lets the list bind it.
        list.scrollToPosition(row);
        Host.pump(() -> list.findViewHolderForAdapterPosition(row) != null, 3000);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static void clickRow(RecyclerView list, int row) {
        holder(list, row).performClick();
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        final Fragment[] found = new Fragment[1];
        // The assignment inside the condition keeps the latest lookup. A fragment counts as found
        // only once its view exists, so callers can search that view at once.
        assertTrue(Host.pump(() -> (found[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getView() != null, 10000));
        return found[0];
    }

    private static void fragmentButton(FragmentActivity activity, String tag, int button) {
        fragment(activity, tag).getView().findViewById(button).performClick();
        // The short pump lets the click's dialog or request get going before the caller continues.
        Host.pump(200);
    }

    /** The next start of this screen, past others the app opened on the way (e.g. Main's first-run intro). */
    private static Intent awaitStarted(Class<?> cls) {
        final Intent[] next = new Intent[1];
        // Each poll removes one recorded start, so starts of other screens are dropped until the
        // wanted one arrives.
        assertTrue(Host.pump(() -> (next[0] = Host.nextStarted()) != null && next[0].getComponent().getClassName().equals(cls.getName()), 15000));
        return next[0];
    }

    private static Dialog latestDialog() {
        // Pumping first lets a dialog opened by the last click show before the newest one is
        // fetched.
        Host.pump(200);
        return ShadowDialog.getLatestDialog();
    }

    /** The signed-in user's Notifications tab. */
    private static RecyclerView notifications() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnNotifications).performClick();
        Host.pump(500);
        // After a 500 ms pump for the tab switch, the notifications fragment is found by its tag.
        return (RecyclerView) main.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.recycler);
    }

    private void addPhoneContact(String name, String phone) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues v = new ContentValues();
        // A raw contact with a null account is inserted first. Its id links the name row and the
        // phone row.
        v.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        // Each data row is tied to the raw contact by RAW_CONTACT_ID and typed by its MIMETYPE.
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** Ends the signed-in user's session on the server, as an expired session would. */
    private static void expireSession() throws Exception {
        // The logout call goes to the local backend with the current session token and must return
        // HTTP 200. The client keeps its token, so its next request fails as an invalid session.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "pogo");
        c.setRequestProperty("X-Parse-Client-Key", "pogo-client-key");
        c.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes());
        assertEquals(200, c.getResponseCode());
    }

    /** A user's tap on a marker: the map hands it to the listener the screen set. */
    private static void markerTap(com.google.android.gms.maps.GoogleMap map, com.google.android.gms.maps.model.Marker marker) throws Exception {
        // The listener is read from the map's private field and called directly with the marker.
        GroupsTest.<com.google.android.gms.maps.GoogleMap.OnMarkerClickListener>mapField(map, "onMarkerClickListener").onMarkerClick(marker);
    }

    /** What the map stand-in keeps (its markers, its listeners), as the renderer would show them. */
    @SuppressWarnings("unchecked")
    private static <T> T mapField(com.google.android.gms.maps.GoogleMap map, String name) throws Exception {
        // The private field is read from the GoogleMap class by name, and setAccessible lifts the
        // access check. The cast is unchecked, so a wrong T fails only where the caller uses the
        // value.
        java.lang.reflect.Field f = com.google.android.gms.maps.GoogleMap.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(map);
    }
}
