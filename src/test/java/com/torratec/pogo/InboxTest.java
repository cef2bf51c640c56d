/*
 * Runs a two-user messaging scenario end to end through the app's own screens, tapping views as a
 * user would and then checking the backend with Parse queries. Bob is signed in first only to
 * capture his phone and public user; then Ann acts, and Bob signs back in to read what she sent.
 * Host pumps the main looper between steps. The helpers below find views by their visible text,
 * pick dialog items and wait for the activity the app launches, so each step depends on the screen
 * the previous one left.
 */
package com.torratec.pogo;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class InboxTest extends AppTest {

    /** Ann messages Bob from his profile and invites him to her carpool; Bob finds it in his inbox. */
    @Test
    public void annMessagesAndInvitesBobWhoReplies() throws Exception {
        // Bob's phone is kept so he can sign in again after Ann's turn, and his public user is
        // fetched because the profile screen is opened with it through the cache.
        ParseUser bob = signInComplete("Bob");
        String bobPhone = bob.getString("phone");
        ParseObject bobPublic = bob.getParseObject("publicUser").fetch();
        ParseUser.logOut();

        signInComplete("Ann");
        ParseObject carpool = new ParseObject("Group");
        carpool.put("name", "Oak St Carpool");
        carpool.put("type", 0);
        // The group takes the first Theme in the backend, so at least one must exist; getFirst
        // throws when there is none.
        carpool.put("theme", ParseQuery.getQuery("Theme").getFirst());
        carpool.save();

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnInbox).performClick();
        assertTrue(Host.pump(() -> shows(main, "No messages yet"), 10000));

        UserProfileActivity profile = Host.start(new Intent(app, UserProfileActivity.class)
                .putExtra("cacheId", MyApplication.cacheParseObject(bobPublic)));
        profile.findViewById(R.id.btnMsg).performClick();
        ChatActivity chat = Host.start(awaitStarted(ChatActivity.class));
        Host.pump(3000); // the chat's first load ends: it redraws the list
        send(chat, "Hello Bob");
        assertTrue(shows(chat, "Hello Bob"));
        // The chat object is read back from the cache under the intent's id, so the queries below
        // can match messages addressed to it.
        ParseObject chatObject = MyApplication.getCachedParseObject(
                chat.getIntent().getStringExtra("cacheId"));
        // Text on screen does not show the backend has it; this waits until exactly one such
        // Message is stored for this chat.
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Message").whereEqualTo("to", chatObject)
                .whereEqualTo("message", "Hello Bob").count() == 1, 10000));

        chat.findViewById(R.id.btnMore).performClick();
        choose("Invite to a ride");
        assertNotNull(awaitStarted(SetupRideActivity.class));
        // The ride screen is never started here; its invite list is read from the shared ride
        // parameters, and Bob must be the first invitee.
        List<ParseObject> invites = (List<ParseObject>) MyApplication.getRideParams().get("invites");
        assertEquals(bobPublic.getObjectId(), invites.get(0).getObjectId());

        chat.findViewById(R.id.btnMore).performClick();
        choose("Invite to carpool group");
        SelectCreateGroupInviteActivity select = Host.start(awaitStarted(SelectCreateGroupInviteActivity.class));
        assertTrue(Host.pump(() -> shows(select, "Oak St Carpool"), 10000));
        tapRow(select, "Oak St Carpool");
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Notification").whereEqualTo("type", 1)
                .whereEqualTo("group", carpool).whereEqualTo("user", bob).count() == 1, 10000));

        ParseUser.logOut();
        signIn(bobPhone);
        MainActivity bobMain = start(MainActivity.class);
        View inboxBadge = bobMain.findViewById(R.id.btnInbox).findViewById(R.id.badge);
        // The badge inside the inbox button must appear for Bob's unread mail, then hide once he
        // has opened the inbox and gone home.
        assertTrue(Host.pump(() -> inboxBadge.getVisibility() == View.VISIBLE, 10000));
        bobMain.findViewById(R.id.btnInbox).performClick();
        assertTrue(Host.pump(() -> shows(bobMain, "Ann T.") && shows(bobMain, "Ann: Hello Bob"), 10000));
        bobMain.findViewById(R.id.btnHome).performClick();
        assertTrue(Host.pump(() -> inboxBadge.getVisibility() != View.VISIBLE, 10000));

        bobMain.findViewById(R.id.btnInbox).performClick();
        assertTrue(Host.pump(() -> shows(bobMain, "Ann: Hello Bob"), 10000));
        tapRow(bobMain, "Ann: Hello Bob");
        ChatActivity bobChat = Host.start(awaitStarted(ChatActivity.class));
        String invite = "Ann sent a carpool group invitation: Oak St Carpool";
        assertTrue(Host.pump(() -> shows(bobChat, "Hello Bob") && shows(bobChat, invite), 10000));
        ((View) find(bobChat.getWindow().getDecorView(), invite).getParent()).performClick();
        Intent group = awaitStarted(GroupProfileActivity.class);
        assertEquals(carpool.getObjectId(),
                MyApplication.getCachedParseObject(group.getStringExtra("cacheId")).getObjectId());

        send(bobChat, "Hi Ann");
        assertTrue(shows(bobChat, "Hi Ann"));
        assertTrue(Host.pump(() -> ParseQuery.getQuery("Message").whereEqualTo("to", chatObject)
                .whereEqualTo("message", "Hi Ann").count() == 1, 10000));
    }

    static void send(ChatActivity chat, String text) {
        ViewGroup input = (ViewGroup) chat.findViewById(R.id.input);
        ((EditText) input.getChildAt(0)).setText(text);
        input.getChildAt(1).performClick();
        // The short pump lets the click handler and the list redraw run before the caller checks
        // the screen.
        Host.pump(300);
    }

    static boolean shows(Activity activity, String text) {
        // Matches whole visible texts only, so a substring or a hidden view does not count.
        return Host.texts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the given one, or
     * null.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row that shows the text. */
    static void tapRow(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs from the text to the direct child of the RecyclerView, the row itself; find must
        // succeed first, or view is null and this throws.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Picks an item of the list dialog on screen. */
    static void choose(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every matching item is clicked, not just the first, and items are compared by their
            // toString.
            if (item.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        }
    }

    /** Pumps until the app starts an activity of this class; others it starts meanwhile are passed by. */
    static Intent awaitStarted(Class<?> cls) {
        final Intent[] found = new Intent[1];
        Host.pump(() -> {
            Intent next;
            // Drains the queue of started intents on each poll, so intents for other classes are
            // consumed here and are not there for later waits.
            while ((next = Host.nextStarted()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 10000);
        // Null when no matching activity was started within ten seconds.
        return found[0];
    }
}
