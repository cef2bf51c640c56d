/*
 * Generic notification row. The BaseNotificationCell binding fills notificationData, which this
 * method then reads, so the super call must come first. The image comes from a drawable resource
 * when imageResId is non-zero, otherwise from a Parse file. Labels whose text is empty are made
 * invisible.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;

public class Notification extends BaseNotificationCell {

    TextView lblMessage;
    TextView lblName;
    ConnectionImageView imgConnection;

    public static Notification Create(LayoutInflater inflater, ViewGroup parent) {
        return new Notification(inflater.inflate(R.layout.cell_notification, parent, false));
    }

    public Notification(View itemView) {
        super(itemView);

        lblMessage = (TextView)itemView.findViewById(R.id.lblMessage);
        lblName = (TextView)itemView.findViewById(R.id.lblName);
        imgConnection = (ConnectionImageView)itemView.findViewById(R.id.imgConnection);

    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        // Must run first: it sets notificationData, which the lines below read.
        super.populateWithData(data, inflater);

        lblMessage.setText(notificationData.message);
        lblName.setText(notificationData.name);

        // Both image sources are cleared so a recycled row never shows the previous notification's
        // picture.
        imgConnection.setBackground(null);
        imgConnection.setImageDrawable(null);
        // 0 means no resource, and the resource takes precedence over the Parse file.
        if (notificationData.imageResId != 0) {
            imgConnection.setBackground(ContextCompat.getDrawable(itemView.getContext(), notificationData.imageResId));
        }
        else if (notificationData.image != null) {
            imgConnection.setParseFile(notificationData.image);
        }

        // A TextView treats null text as empty, so a null or empty name or message hides its label
        // while keeping its space.
        lblName.setVisibility(lblName.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);
        lblMessage.setVisibility(lblMessage.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
