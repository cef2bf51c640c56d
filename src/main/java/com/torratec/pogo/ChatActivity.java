/*
 * Shows one chat conversation and lets the user send messages and invite the other members to a
 * carpool group or a ride. onCreate takes the chat object from the application cache, builds the
 * chatkit adapter and input, and wires the "more" menu. Each onResume runs loadMessages. That
 * fetches the chat's messages and, when the chat has a "members" list, also fetches matching
 * notifications, merges them by creation time and hands the result to showMessages. onSubmit shows
 * a sent message in the list at once and removes it again if the background save fails.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ChatMessage;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Utils.Utils;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The activity is itself the listener for the adapter's selection, paging, click and long-click
 * callbacks and for date header formatting. Only onMessageClick and format do any work; the other
 * callbacks are left empty.
 */
public class ChatActivity extends BaseActivity
        implements
        MessageInput.InputListener,
        MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener,
        MessagesListAdapter.OnMessageLongClickListener,
        MessagesListAdapter.OnMessageClickListener,
        MessagesListAdapter.OnMessageViewLongClickListener,
        DateFormatter.Formatter {

    NavigationBar navBar;
    /**
     * Set only from the cached object in onCreate and null when the intent has no extras.
     * getOthers, loadMessages and onSubmit all read it without a null check, so they need it set.
     */
    ParseObject chat;
    protected ImageLoader imageLoader;
    protected MessagesListAdapter<ChatMessage> messagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //handle passed parse objects
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //get chat
            String key = bundle.getString("cacheId");
            // The key names an object that another screen stored in the application cache before
            // starting this activity.
            chat = MyApplication.getCachedParseObject(key);
        }

        //setup navigation bar
        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.btnLeft.setIcon(R.drawable.close_white);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText("Chat");

        // init load adapter, setup views
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                Glide.with(ChatActivity.this).load(url).into(imageView);
            }
        };

        // The adapter chooses between these two layouts by comparing each message author's id with
        // the senderId passed to its constructor.
        MessageHolders messageHolders = new MessageHolders()
                .setIncomingTextLayout(R.layout.chat_cell_incoming)
                .setOutcomingTextLayout(R.layout.chat_cell_outgoing);

        // The sender id is the object id of the current user's "publicUser" object, not the
        // ParseUser id. onSubmit puts the same id on locally shown messages, so they render with
        // the outgoing layout.
        String senderId = ParseUser.getCurrentUser().getParseObject("publicUser").getObjectId();
        messagesAdapter = new MessagesListAdapter<>(senderId, messageHolders, imageLoader);
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setDateHeadersFormatter(this);
        messagesAdapter.setOnMessageLongClickListener(this);
        messagesAdapter.setOnMessageClickListener(this);
        messagesAdapter.setOnMessageViewLongClickListener(this);

        MessagesList messagesList = (MessagesList) findViewById(R.id.messagesList);
        messagesList.setAdapter(messagesAdapter);

        MessageInput input = (MessageInput) findViewById(R.id.input);
        input.setInputListener(this);

        findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ChatActivity.this)
                        .setItems(new String[]{"Invite to carpool group", "Invite to a ride", "Cancel"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    MyApplication.logEvent("chat_invite_carpool");
                                    Intent intent = new Intent(ChatActivity.this, SelectCreateGroupInviteActivity.class);

                                    //preselect the first other member of this chat, if any
                                    List<ParseObject> othersArray = getOthers();
                                    // With no other member the carpool screen opens with nothing
                                    // preselected.
                                    if (othersArray.size() > 0) {
                                        ParseObject other = othersArray.get(0);
                                        intent.putExtra("cacheId", MyApplication.cacheParseObject(other));
                                    }

                                    startActivity(intent);
                                } else if (which == 1) {
                                    MyApplication.logEvent("chat_invite_ride");

                                    List<ParseObject> invites = getOthers();
                                    showProgressDialog();
                                    // Other members are fetched before the ride setup starts, so
                                    // it gets loaded objects. If the fetch fails, handleParseError
                                    // reports the error, nothing is started, and the progress
                                    // dialog is still hidden.
                                    ParseObject.fetchAllIfNeededInBackground(invites, new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> list, ParseException e) {
                                            if (!Utils.handleParseError(ChatActivity.this, e)) {
                                                HashMap<String, Object> rideParams = new HashMap<>();
                                                // The "invites" key is set only when there is
                                                // someone to invite, so the ride setup gets an empty
                                                // map in a one-person chat.
                                                if (list.size() > 0) {
                                                    rideParams.put("invites", list);
                                                }
                                                // The parameters reach SetupRideActivity through
                                                // application-wide state, so they must be set before
                                                // startActivity.
                                                MyApplication.setRideParams(rideParams);

                                                Intent intent = new Intent(ChatActivity.this, SetupRideActivity.class);
                                                startActivity(intent);
                                            }
                                            hideProgressDialog();
                                        }
                                    });
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Returns the chat's "publicMembers" minus the current user, in their stored order. It returns
     * an empty list when the field is missing. The carpool invite therefore preselects whichever
     * other member is stored first.
     */
    List<ParseObject> getOthers() {
        List<ParseObject> other = new ArrayList<>();
        List<ParseObject> members = chat.getList("publicMembers");
        if (members != null) {
            for (ParseObject member : members) {
                if (!Utils.isMe(member)) {
                    other.add(member);
                }
            }
        }
        return other;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the list after the user comes back from a screen
        // started here.
        loadMessages();
    }

    protected void loadMessages() {
        // Parse matches equality on an array field when the array contains the value, so this
        // finds messages whose "to" list holds this chat, as onSubmit stores it. Including "from"
        // loads the author with each message. At most 1000 messages come back, oldest first.
        ParseQuery.getQuery("Message")
                .whereEqualTo("to", chat)
                .orderByAscending("createdAt")
                .include("from")
                .setLimit(1000)
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(final List<ParseObject> messages, ParseException e) {
                        if (!Utils.handleParseError(ChatActivity.this, e)) {
                            // Only notifications whose "type" is 4 or 1 are merged into the chat.
                            final ArrayList<Integer> others = new ArrayList<Integer>() {{
                                add(4);
                                add(1);
                            }};

                            // Notifications are matched against the "members" users, not the
                            // "publicMembers" used by getOthers. When "members" is null, the
                            // messages alone are shown.
                            List<ParseUser> members = chat.getList("members");
                            if (members != null) {
                                List<ParseUser> otherMembers = new ArrayList<>();
                                for (ParseUser user : members) {
                                    if (!Utils.isMe(user)) {
                                        otherMembers.add(user);
                                    }
                                }

                                List<ParseQuery<ParseObject>> queries = new ArrayList<>();
                                queries.add(ParseQuery.getQuery("Notification").whereContainedIn("user", otherMembers));
                                queries.add(ParseQuery.getQuery("Notification").whereContainedIn("fromUser", otherMembers));
                                // The OR takes notifications addressed to any other member
                                // together with those sent by any other member. The includes load
                                // the related objects in the same request.
                                ParseQuery.or(queries)
                                        .whereContainedIn("type", others)
                                        .include("group")
                                        .include("fromUser")
                                        .include("objects")
                                        .include("objects.children")
                                        .include("objects.theme")
                                        .orderByDescending("createdAt")
                                        .findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> notifications, ParseException e) {
                                                if (!Utils.handleParseError(ChatActivity.this, e)) {
                                                    // The notifications arrive newest first while the
                                                    // messages are oldest first, so the merged list is
                                                    // re-sorted by createdAt ascending. For example,
                                                    // messages at 10:00 and 10:10 and a notification at
                                                    // 10:05 end up in the order 10:00, 10:05, 10:10.
                                                    messages.addAll(notifications);
                                                    Collections.sort(messages, new Comparator<ParseObject>() {
                                                        @Override
                                                        public int compare(ParseObject p1, ParseObject p2) {
                                                            return p1.getCreatedAt().compareTo(p2.getCreatedAt());
                                                        }
                                                    });
                                                }

                                                // This runs on error too. Then the notifications
                                                // were not added, so only the messages are shown.
                                                showMessages(messages);
                                            }
                                        });
                            } else {
                                showMessages(messages);
                            }
                        }
                    }
                });
    }

    /**
     * The list is rebuilt from scratch on each load. chatkit's addToStart puts each item at the
     * newest end, so feeding the list oldest first leaves the last item as the newest one at the
     * bottom. Objects for which ChatMessage.create returns null are skipped.
     */
    void showMessages(List<ParseObject> messages) {
        messagesAdapter.clear();
        messagesAdapter.notifyDataSetChanged();

        for (ParseObject message : messages) {
            ChatMessage chatMessage = ChatMessage.create(message);
            if (chatMessage != null) {
                messagesAdapter.addToStart(chatMessage, true);
            }
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // chatkit clears the input box when this returns true, so empty input is accepted but
        // sends nothing.
        if (TextUtils.isEmpty(input)) {
            return true;
        }

        MyApplication.logEvent("action_message_sent");

        //create message
        final ParseObject infoObject = ParseObject.create("Message");
        infoObject.put("message", input.toString());
        // "to" is stored as a one-element list holding the chat, which is the shape loadMessages
        // queries.
        infoObject.put("to", new ArrayList<ParseObject>() {{
            add(chat);
        }});
        infoObject.put("type", Constants.MessageType.Message);
        // The save runs in the background. Success is logged; on failure the error is shown and
        // the locally shown message is removed.
        final String messageId = generateMessageId();
        infoObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (!Utils.handleParseError(ChatActivity.this, ex)) {
                    Log.d("chat", "message sent");
                } else {
                    messagesAdapter.deleteById(messageId);
                }
            }
        });

        //show message locally
        ParseObject currentUser = ParseUser.getCurrentUser();
        // The local message uses the same public-user id as the adapter's senderId, so it appears
        // as outgoing. It is stamped with the device's current time, not the server's createdAt.
        messagesAdapter.addToStart(
                new ChatMessage(infoObject,
                        input.toString(),
                        messageId,
                        currentUser.getParseObject("publicUser").getObjectId(),
                        Utils.firstNameLastInitial(currentUser),
                        currentUser.getParseFile("picture").getUrl(),
                        new Date()), true);
        return true;
    }

    /**
     * The random UUID only identifies the locally shown copy inside the adapter. It is never put
     * on the saved object.
     */
    String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String format(Date date) {
        // Used by the adapter for the date headers between messages.
        return Utils.friendlyDateOrToday(date);
    }

    @Override
    public void onSelectionChanged(int count) {

    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {

    }

    @Override
    public void onMessageLongClick(IMessage message) {

    }

    @Override
    public void onMessageClick(IMessage message) {
        // Only messages that carry a ParseObject in messageData react to a tap. A "Ride" object
        // opens the ride details through the application cache, and any other object opens a
        // profile.
        if (message instanceof ChatMessage) {
            ParseObject messageData = ((ChatMessage) message).messageData;
            if (messageData == null) {
                return;
            }

            if (Utils.instanceOf(messageData, "Ride")) {
                MyApplication.logEvent("chat_ride_click");

                Intent intent = new Intent(this, RideDetailsActivity.class);
                intent.putExtra("cacheId", MyApplication.cacheParseObject(messageData));
                startActivity(intent);
            } else {
                MyApplication.logEvent("chat_group_click");

                Utils.gotoProfile(this, messageData);
            }
        }
    }

    @Override
    public void onMessageViewLongClick(View view, IMessage message) {

    }
}
