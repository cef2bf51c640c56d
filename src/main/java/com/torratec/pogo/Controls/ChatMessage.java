/*
 * Adapts a Parse object to the chat library's message model. It handles two shapes of source: a
 * "Notification" object, turned into a sentence chosen by its type, and any other object, read as
 * a plain message with text and a "from" list. Sender id, name and avatar URL are copied into
 * fields. The user member is an anonymous IUser that reads those fields when asked, so it always
 * reflects their current values. getImageUrl returns null, so no message carries image content.
 */
package com.torratec.pogo.Controls;

import com.parse.ParseObject;
import com.torratec.pogo.Utils.Utils;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.List;

public class ChatMessage implements IMessage, MessageContentType.Image, MessageContentType {
    String messageId;
    public ParseObject messageData;
    String message;
    String senderId;
    String senderName;
    String senderUrl;
    Date createdAt;

    //Read a ChatMessage from a Notification or from a message object
    public static ChatMessage create(ParseObject notification) {
        // The branch is decided by Parse class name alone.
        if("Notification".equals(notification.getClassName())) {
            ParseObject user = notification.getParseObject("fromUser");
            ParseObject data = null;
            // When fromUser is missing or not a PublicUser, the sender comes from objects: the
            // first entry if it is a PublicUser, otherwise the second. data is always set to the
            // first entry.
            List<ParseObject> objects = notification.getList("objects");
            // data takes the first entry of objects, and the sentence built below reads its name
            // or title.
            if(objects != null && objects.size() > 0)
                data = objects.get(0);
            if(user == null || !Utils.instanceOf(user, "PublicUser")) {
                if(objects != null) {
                    if(objects.size() > 0 && Utils.instanceOf(objects.get(0), "PublicUser"))
                        user = objects.get(0);
                    else if(objects.size() > 1)
                        user = objects.get(1);
                }
            }
            ChatMessage msg = new ChatMessage();
            msg.messageData = data;
            // Only types 1 and 4 set a message. Any other type leaves the text null while still
            // filling in the sender fields.
            switch (notification.getInt("type"))
            {
                case 1: //carpool group invitation
                    msg.message = Utils.firstNameOrYou(user, true) + " sent a carpool group invitation: " + data.getString("name");
                    break;
                case 4: //ride invitation
                    msg.message = Utils.firstNameOrYou(user, true) + " sent a ride invitation: " + data.getString("title");
                    break;
            }

            msg.messageId = notification.getObjectId();
            // The sender fields come from whichever user the selection above settled on.
            msg.senderId = user.getObjectId();
            msg.senderName = Utils.firstNameLastInitial(user);
            // The avatar URL is the URL of the user's "picture" file.
            msg.senderUrl = user.getParseFile("picture").getUrl();
            msg.createdAt = notification.getCreatedAt();
            return msg;
        }
        else {
            final ChatMessage msg = new ChatMessage();
            msg.message = notification.getString("message");
            msg.messageId = notification.getObjectId();
            // Here the sender is the first entry of "from", and messageData holds that sender
            // object rather than a payload as in the notification branch.
            List<ParseObject> from = notification.getList("from");
            msg.messageData = from.get(0);
            msg.senderId = msg.messageData.getObjectId();
            msg.senderName = Utils.firstNameLastInitial(msg.messageData);
            msg.senderUrl = msg.messageData.getParseFile("picture").getUrl();
            msg.createdAt = notification.getCreatedAt();
            return msg;
        }
    }

    /**
     * Used only by create, which fills every field itself.
     */
    private ChatMessage() {}

    /**
     * Stores each value as given, for messages built without a Parse source object.
     */
    public ChatMessage(ParseObject messageData, String message, String messageId, String senderId, String senderName, String senderUrl, Date createdAt) {
        this.messageData = messageData;
        this.message = message;
        this.messageId = messageId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.senderUrl = senderUrl;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return messageId;
    }

    @Override
    public String getText() {
        return message;
    }

    /**
     * Reads the enclosing fields at call time instead of copying them at construction.
     */
    IUser user = new IUser() {
        @Override
        public String getId() {
            return senderId;
        }

        @Override
        public String getName() {
            return senderName;
        }

        @Override
        public String getAvatar() {
            return senderUrl;
        }
    };
    @Override
    public IUser getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * A null URL tells the chat library there is no image to show.
     */
    @Override
    public String getImageUrl() {
        return null;
    }
}
