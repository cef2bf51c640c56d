/*
 * Shows a notification with a message, a name, an image and one action button whose label can come
 * from the notification data. The base cell's bind runs first, and the inherited notificationData
 * then fills the views.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;

public class NotificationSingleAction extends BaseNotificationCell {

    public static NotificationSingleAction Create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cell_notification_single_action, parent, false);
        return new NotificationSingleAction(view);
    }

    TextView lblMessage;
    TextView lblName;
    ConnectionImageView imgConnection;
    Button btnAction;

    public NotificationSingleAction(View view) {
        super(view);

        lblMessage = (TextView)view.findViewById(R.id.lblMessage);
        lblName = (TextView)view.findViewById(R.id.lblName);
        imgConnection = (ConnectionImageView) view.findViewById(R.id.imgConnection);

        // The button carries the id btnAction1, the same id the two-button cell uses for its first
        // button.
        btnAction = (Button)view.findViewById(R.id.btnAction1);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        super.populateWithData(data, inflater);

        //Clear
        imgConnection.setData(null);
        lblMessage.setText("");
        lblName.setText("");

        lblMessage.setText(notificationData.message);
        lblName.setText(notificationData.name);

        // A resource id takes precedence over a Parse file for the image.
        if (notificationData.imageResId != 0) {
            imgConnection.setBackground(ContextCompat.getDrawable(inflater.getContext(), notificationData.imageResId));
        } else if (notificationData.image != null) {
            imgConnection.setParseFile(notificationData.image);
        }

        // Only btn1Text is used. When it is empty, the button keeps its current label, either the
        // layout default or one from an earlier bind.
        if (!TextUtils.isEmpty(notificationData.btn1Text)) {
            btnAction.setText(notificationData.btn1Text);
        }

        // Empty labels are made INVISIBLE, so they keep their space in the row.
        lblName.setVisibility((lblName.getText().length() != 0)?View.VISIBLE:View.INVISIBLE);
        lblMessage.setVisibility((lblMessage.getText().length() != 0)?View.VISIBLE:View.INVISIBLE);
    }
}
