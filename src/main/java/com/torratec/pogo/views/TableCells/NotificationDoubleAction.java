/*
 * Binds a notification to a list cell that has a message, a name, an image and two buttons, and
 * runs the accept or reject for it. populateWithData reads the notification from a DataBuilder
 * map, hands it to the base cell, then fills the views from NotificationUtils.getNotificationData.
 * The first button calls acceptNotification and the second calls rejectNotification. Both mark the
 * notification read, map its type to a Parse Cloud function name and call that function with the
 * notification's objectId. Both buttons are disabled while the call runs; on success the adapter
 * removes the cell, and on a handled error the buttons are enabled again.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.Constants;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.NotificationUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;
import java.util.List;

public class NotificationDoubleAction extends BaseNotificationCell {

    /**
     * Inflates the layout without attaching it; parent is passed only so the root's layout params
     * are resolved against it.
     */
    public static NotificationDoubleAction Create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cell_notification_double_action, parent, false);
        return new NotificationDoubleAction(view);
    }

    TextView lblMessage;
    TextView lblName;
    ConnectionImageView imgConnection;
    Button btnAction1;
    Button btnAction2;

    /**
     * Set only when a group invite is accepted, and read by the accept callback to open that
     * group. It is cleared on every bind so a reused cell never navigates to an earlier
     * notification's group.
     */
    ParseObject groupToNavigateAfterAccept;

    public NotificationDoubleAction(View view) {
        super(view);
        lblMessage = (TextView)view.findViewById(R.id.lblMessage);
        lblName = (TextView)view.findViewById(R.id.lblName);
        imgConnection = (ConnectionImageView) view.findViewById(R.id.imgConnection);
        btnAction1 = (Button)view.findViewById(R.id.btnAction1);
        btnAction2 = (Button)view.findViewById(R.id.btnAction2);

        btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptNotification();
            }
        });

        btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectNotification();
            }
        });
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        groupToNavigateAfterAccept = null;
        DataBuilder cellData = (DataBuilder) data;
        // A missing "notification" entry returns here, leaving the views with whatever an earlier
        // bind put in them.
        ParseObject notification = (ParseObject) cellData.get("notification");

        if (notification == null) {
            return;
        }

        super.populateWithData(notification, inflater);

        // A pending call on an earlier bind of this cell may have left the buttons disabled, so
        // they are enabled again.
        btnAction1.setEnabled(true);
        btnAction2.setEnabled(true);

        //Clear
        imgConnection.setData(null);
        lblMessage.setText("");
        lblName.setText("");

        //Parse data
        notificationData = NotificationUtils.getNotificationData(this.notification);

        // notificationData has just been recomputed from the notification the base cell holds, and
        // the accept path later passes this same object to NotificationUtils.navigateTo.
        lblMessage.setText(notificationData.message);
        lblName.setText(notificationData.name);

        // Both image layers are cleared first. A resource id takes precedence over a Parse file,
        // and with neither the image stays empty.
        imgConnection.setBackground(null);
        imgConnection.setImageDrawable(null);
        if (notificationData.imageResId != 0) {
            imgConnection.setBackground(ContextCompat.getDrawable(inflater.getContext(), notificationData.imageResId));
        } else if (notificationData.image != null) {
            imgConnection.setParseFile(notificationData.image);
        }

        // An empty label keeps the button's current text, which is the layout's default or one set
        // by an earlier bind.
        if (!TextUtils.isEmpty(notificationData.btn1Text)) {
            btnAction1.setText(notificationData.btn1Text);
        }

        if (!TextUtils.isEmpty(notificationData.btn2Text)) {
            btnAction2.setText(notificationData.btn2Text);
        }

        // INVISIBLE rather than GONE, so an empty label still keeps its space in the layout.
        lblName.setVisibility((lblName.getText().length() != 0)?View.VISIBLE:View.INVISIBLE);
        lblMessage.setVisibility((lblMessage.getText().length() != 0)?View.VISIBLE:View.INVISIBLE);
    }


    void acceptNotification() {

        // With no bound notification the tap does nothing.
        if (notification == null) {
            return;
        }
        final String notificationId = notification.getObjectId();

        // Marked read and saved in the background before the cloud call, with no callback, so the
        // read flag is sent even if the accept later fails.
        notification.put("read", true);
        notification.saveInBackground(null);

        int type = notification.getInt("type");

        String function;

        switch (type) {
            case Constants.NotificationType.GroupJoinRequest:
                function = "AcceptGroupJoinRequest";
                break;
            case Constants.NotificationType.GroupInvite:
                function = "AcceptGroupInvite";
                List<ParseObject> objects = notification.getList("objects");
                // The first entry of the notification's objects list is kept as the target to open
                // after a successful accept.
                groupToNavigateAfterAccept = objects.get(0);
                break;
            case Constants.NotificationType.ConnectionRequest:
                function = "AcceptConnectionRequest";
                break;
            case Constants.NotificationType.DriverRequest:
                function = "AcceptRideDriverRequest";
                break;
            // Ride invites have no accept function. Accepting opens the target screen instead,
            // and the cell stays with its buttons enabled.
            case Constants.NotificationType.RideInvite:
            case Constants.NotificationType.RideScheduleInvite:
                NotificationUtils.navigateTo(itemView.getContext(), notificationData);
                return;
            // Unknown types are logged and ignored, and the buttons stay enabled.
            default:
                Log.e("NOTIFICATIONS", "invalid notification type");
                return;
        }

        if (!TextUtils.isEmpty(function)) {
            // Both buttons are disabled for the duration of the call, so a second tap cannot start
            // another accept or a reject.
            btnAction1.setEnabled(false);
            btnAction2.setEnabled(false);

            final BaseActivity baseActivity = Utils.getBaseActivity(itemView.getContext());

            Utils.showProgressDialog(baseActivity);

            // The argument map, built as an anonymous HashMap subclass, holds the single key
            // "objectId".
            ParseCloud.callFunctionInBackground(function, new HashMap<String, Object>() {{
                put("objectId", NotificationDoubleAction.this.notification.getObjectId());
            }}, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    // Without a context the callback stops before touching any view or dialog.
                    if (itemView.getContext() == null) return;

                    // A true result from handleParseError is treated as failure: the dialog is
                    // hidden and both buttons work again, so the user can retry.
                    if (Utils.handleParseError(baseActivity, e)) {
                        Utils.hideProgressDialog(baseActivity);
                        btnAction1.setEnabled(true);
                        btnAction2.setEnabled(true);
                        return;
                    }

                    // The cell is removed only when the cloud call succeeded.
                    adapter.removeCell(NotificationDoubleAction.this);
                    Utils.hideProgressDialog(baseActivity);

                    if (groupToNavigateAfterAccept != null) {
                        //Navigate to group after accepting invite
                        Utils.gotoProfileFromNotification(itemView.getContext(), groupToNavigateAfterAccept, notificationId);
                    }
                }
            });
        }

    }

    void rejectNotification() {
        if (notification == null) {
            return;
        }

        notification.put("read", true);
        notification.saveInBackground(null);

        int type = notification.getInt("type");

        String function = "";

        switch (type) {
            case Constants.NotificationType.GroupJoinRequest:
                function = "RejectJoinRequest";
                break;
            case Constants.NotificationType.GroupInvite:
                function = "RejectGroupInvite";
                break;
            case Constants.NotificationType.ConnectionRequest:
                function = "RejectConnectionRequest";
                break;
            case Constants.NotificationType.DriverRequest:
                function = "RejectRideDriverRequest";
                break;
            // Both ride invite types share one reject function, whereas on accept they only
            // navigate.
            case Constants.NotificationType.RideInvite:
            case Constants.NotificationType.RideScheduleInvite:
                function = "RejectRideInvite";
                break;
            default:
                Log.e("NOTIFICATIONS", "invalid notification type");
                return;
        }

        // Unlike accept, no progress dialog is shown; disabling the buttons is the only feedback
        // while the call runs.
        if (!TextUtils.isEmpty(function)) {
            btnAction1.setEnabled(false);
            btnAction2.setEnabled(false);

            // The cell is removed in the callback once the cloud call succeeds.
            ParseCloud.callFunctionInBackground(function, new HashMap<String, Object>() {{
                put("objectId", NotificationDoubleAction.this.notification.getObjectId());
            }}, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if (itemView.getContext() == null) return;
                    // Errors go through handleParseError with the view's context rather than a
                    // BaseActivity. A true result re-enables the buttons and keeps the cell.
                    if (Utils.handleParseError(itemView.getContext(), e)) {
                        btnAction1.setEnabled(true);
                        btnAction2.setEnabled(true);
                        return;
                    }
                    // remove cell
                    adapter.removeCell(NotificationDoubleAction.this);
                }
            });
        } else {
            if (adapter != null) adapter.removeCell(this);
        }
    }

    /**
     * Cell data is passed in as this map, and populateWithData reads the value stored here under
     * "notification".
     */
    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setNotificationData(ParseObject notification) {
            put("notification", notification);
            return this;
        }
    }
}
