/*
 * Shows one chat thread row from a message object: the other participant's image and name, and a
 * preview of the message prefixed with its sender's first name.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.List;

public class ChatThreadCell extends ClickableViewHolder {

    public static ChatThreadCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new ChatThreadCell(inflater.inflate(R.layout.cell_chat_thread, parent, false));
    }

    ConnectionImageView connectionView;
    TextView lblName;
    TextView lblMessage;

    public ChatThreadCell(View itemView) {
        super(itemView);
        connectionView = (ConnectionImageView) itemView.findViewById(R.id.connectionView);
        lblName = (TextView) itemView.findViewById(R.id.lblName);
        lblMessage = (TextView) itemView.findViewById(R.id.lblMessage);
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater) {
        ParseObject message = (ParseObject) _data;
        ParseObject other = null;
        // The first "from" entry is the sender. When the sender is the current user, the other
        // side is the first entry from Utils.getOthersInChatThread, and it stays null when that
        // list is null or empty. Otherwise the sender is the other side.
        ParseObject f = (ParseObject) message.getList("from").get(0);
        if (Utils.isMe(f)) {
            List<ParseObject> objs = Utils.getOthersInChatThread(message);
            if (objs != null && !objs.isEmpty()) {
                other = objs.get(0);
            }
        } else {
            other = f;
        }
        connectionView.setData(other);
        String name = Utils.firstNameLastInitial(other);
        lblName.setText(name);
        // The preview names the sender, not the other side, so a message the user sent reads as
        // the user's own first name, ": " and the text.
        name = Utils.firstName(f);
        lblMessage.setText(name + ": " + message.getString("message"));
    }
}
