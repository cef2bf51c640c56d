/*
 * Shows a notification as a plain message row with a title, the text, an image and the time the
 * notification was last updated. populateWithData calls the base bind first, then reads the
 * inherited notification and notificationData fields, which this class never sets itself.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

public class NotificationMessage extends BaseNotificationCell {

    public static NotificationMessage Create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cell_message, parent, false);
        return new NotificationMessage(view);
    }


    TextView lblMessage;
    TextView lblName;
    TextView lblTime;
    ConnectionImageView imgConnection;

    public NotificationMessage(View view) {
        super(view);
        lblMessage = (TextView)view.findViewById(R.id.lblMessage);
        // The name field is bound to the lblTitle view of this layout.
        lblName = (TextView)view.findViewById(R.id.lblTitle);
        lblTime = (TextView)view.findViewById(R.id.lblTime);
        imgConnection = (ConnectionImageView) view.findViewById(R.id.imgConnection);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        super.populateWithData(data, inflater);

        //Clear
        imgConnection.setData(null);
        lblMessage.setText("");
        lblName.setText("");

        // friendlyDateOrToday gives the date part and friendlyTime gives the time part, both from
        // the notification's updatedAt, joined by one space.
        lblTime.setText(Utils.friendlyDateOrToday(notification.getUpdatedAt())+" "+Utils.friendlyTime(notification.getUpdatedAt()));
        lblMessage.setText(notificationData.message);
        lblName.setText(notificationData.name);

        // A resource id takes precedence over a Parse file; when neither is set, the image is left
        // as it was after setData(null).
        if (notificationData.imageResId != 0) {
            imgConnection.setBackground(ContextCompat.getDrawable(inflater.getContext(), notificationData.imageResId));
        } else if (notificationData.image != null) {
            imgConnection.setParseFile(notificationData.image);
        }

        // Empty labels become INVISIBLE, so they keep their space in the row.
        lblName.setVisibility((lblName.getText().length() != 0)?View.VISIBLE:View.INVISIBLE);
        lblMessage.setVisibility((lblMessage.getText().length() != 0)?View.VISIBLE:View.INVISIBLE);
    }
}
