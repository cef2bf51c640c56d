/*
 * Message cell that inflates its layout in every constructor and caches the connection image and
 * three labels. setMessageData fills them from a Parse message object: the sender's avatar, the
 * body, a title, and the creation date and time.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

public class MessageView extends FrameLayout {
    ConnectionImageView connectionView;
    TextView lblMessage;
    TextView lblTitle;
    TextView lblDate;

    public MessageView(Context context) {
        super(context);
        inflateLayout();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    void inflateLayout() {
        inflate(getContext(), R.layout.view_message_cell, this);
        connectionView = (ConnectionImageView) findViewById(R.id.connectionView);
        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblDate = (TextView) findViewById(R.id.lblDate);
    }


    public void setMessageData(ParseObject message) {
        // Takes the first entry of the message's "from" list as the sender, so that list must hold
        // at least one object.
        ParseObject from = (ParseObject)message.getList("from").get(0);
        connectionView.setData(from);

        lblMessage.setText(message.getString("message"));
        // An empty or missing title falls back to the sender's full name.
        lblTitle.setText(TextUtils.isEmpty(message.getString("title"))? Utils.fullName(from): message.getString("title"));
        // Date and time both come from the creation timestamp, joined by a comma.
        lblDate.setText(Utils.friendlyDateOrToday(message.getCreatedAt()) + ", " +
                Utils.friendlyTime(message.getCreatedAt()));

    }
}
