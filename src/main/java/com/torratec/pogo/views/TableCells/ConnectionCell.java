/*
 * Row showing one connection through a ConnectionView plus a subtitle label. For a Parse object
 * the subtitle is filled after fetchIfNeededInBackground completes. For a local contact it is the
 * contact's first phone number.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

public class ConnectionCell extends BaseTableCell {
    /**
     * The caller picks the layout. Its root view must be a ConnectionView, because the constructor
     * casts itemView to it.
     */
    public static ConnectionCell Create(LayoutInflater inflater, ViewGroup parent, int layoutId) {
        return new ConnectionCell(inflater.inflate(layoutId, parent, false));
    }

    ConnectionView connectionView;
    TextView lblMessage;
    /**
     * Identity of the connection last bound. The async callback compares against it so a recycled
     * row does not get a subtitle meant for an earlier connection.
     */
    Object boundConnection;

    public ConnectionCell(View itemView) {
        super(itemView);
        lblMessage = (TextView) itemView.findViewById(R.id.lblMessage);
        connectionView = (ConnectionView) itemView;
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater) {
        ConnectionView.DataBuilder data = (ConnectionView.DataBuilder) _data;
        Object connectionObj = data.get("connection");
        boundConnection = connectionObj;
        String message = "";
        if (connectionObj instanceof ParseObject) {
            final ParseObject parseConnection = (ParseObject) connectionObj;
            parseConnection.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    String msg = "";
                    if (e == null && object != null) {
                        // The label is written only when the cell is still bound to the connection
                        // that was requested.
                        if (boundConnection == parseConnection) {
                            // A group shows its member count, for example 1 gives "1 Member" and 3
                            // gives "3 Members". Other objects show nothing when they are the
                            // current user, and otherwise show the neighbourhood or distance text
                            // from Utils.
                            if (object.getClassName().equals("Group")) {
                                msg += object.getInt("count");
                                msg += object.getInt("count") == 1 ? " Member" : " Members";
                            } else {
                                if (Utils.isMe(object)) {
                                    msg = "";
                                }
                                else {
                                    msg = Utils.neighborhoodOrDistance(object);
                                }
                            }
                            lblMessage.setText(msg);
                        }
                    }
                }
            });
        } else if (connectionObj instanceof Utils.LocalContact) {
            Utils.LocalContact contact = (Utils.LocalContact) connectionObj;
            message = contact.numbers.isEmpty() ? "" : Utils.friendlyPhoneNumber(contact.numbers.get(0));
        }
        // Runs before the fetch finishes, so a Parse row first shows an empty subtitle. A contact
        // with no numbers also gets "".
        lblMessage.setText(message);
        connectionView.setData(data);
    }
}
