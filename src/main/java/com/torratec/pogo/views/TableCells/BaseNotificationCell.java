/*
 * Row for a Parse notification object. populateWithData keeps the object and its derived
 * NotificationData and shows an unread marker while "read" is false. A click navigates to the
 * notification's target and then marks it read.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.NotificationUtils;

public class BaseNotificationCell extends ClickableViewHolder {

    View unreadView;
    ParseObject notification;
    NotificationUtils.NotificationData notificationData;

    public BaseNotificationCell(View itemView) {
        super(itemView);
        unreadView = itemView.findViewById(R.id.unreadView);
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater) {
        notification = (ParseObject) _data;
        notificationData = NotificationUtils.getNotificationData(notification);
        // Layouts without an unreadView are allowed. INVISIBLE keeps the marker's space once read.
        if (unreadView != null)
            unreadView.setVisibility(notification.getBoolean("read") ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        NotificationUtils.navigateTo(itemView.getContext(), notificationData);
        // Set locally and saved in the background. The marker changes only when the row is bound
        // again.
        notification.put("read", true);
        notification.saveInBackground(null);
    }
}
