/*
 * Extends the two-button notification cell with a date row and a time row, each shown only when
 * the notification data supplies a value.
 */
package com.torratec.pogo.views.TableCells;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.R;

public class NotificationDoubleActionTime extends NotificationDoubleAction {

    public static NotificationDoubleActionTime Create(LayoutInflater inflater, ViewGroup parent) {
        // The layout must also contain every view the parent constructor looks up, because that
        // constructor attaches click listeners to both buttons.
        View view = inflater.inflate(R.layout.cell_notification_double_action_time, parent, false);
        return new NotificationDoubleActionTime(view);
    }

    TextView lblDate;
    TextView lblTime;
    View dateView;
    View timeView;

    public NotificationDoubleActionTime(View view) {
        super(view);
        lblDate = (TextView)view.findViewById(R.id.lblDate);
        lblTime = (TextView)view.findViewById(R.id.lblTime);

        timeView = view.findViewById(R.id.timeView);
        dateView = view.findViewById(R.id.dateView);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {

        // The parent bind sets notificationData, which the date and time rows below read.
        super.populateWithData(data, inflater);

        if (!TextUtils.isEmpty(notificationData.date)) {
            lblDate.setText(notificationData.date);
            dateView.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden so a reused cell shows no earlier value;
            // INVISIBLE keeps the row's space.
            lblDate.setText("");
            dateView.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(notificationData.time)) {
            lblTime.setText(notificationData.time);
            timeView.setVisibility(View.VISIBLE);
        } else {
            lblTime.setText("");
            timeView.setVisibility(View.INVISIBLE);
        }
    }
}
