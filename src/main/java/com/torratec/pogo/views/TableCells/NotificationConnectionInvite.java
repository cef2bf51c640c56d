/*
 * Notification row with one action button that accepts a connection request. Binding fills the
 * labels and image from notificationData, which the base class sets up. A tap calls the
 * "AcceptConnectionRequest" cloud function with the notification's objectId while a progress
 * dialog is shown. On success the row removes itself through the adapter; on failure the button is
 * re-enabled. The dialog is hidden in both cases.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class NotificationConnectionInvite extends BaseNotificationCell {

    TextView lblMessage;
    TextView lblName;
    ConnectionImageView imgConnection;
    Button btnAction;

    public static NotificationConnectionInvite Create(LayoutInflater inflater, ViewGroup parent) {
        return new NotificationConnectionInvite(inflater.inflate(R.layout.cell_notification_connection, parent, false));
    }

    public NotificationConnectionInvite(View itemView) {
        super(itemView);
        lblMessage = (TextView)itemView.findViewById(R.id.lblMessage);
        lblName = (TextView)itemView.findViewById(R.id.lblName);
        imgConnection = (ConnectionImageView)itemView.findViewById(R.id.imgConnection);
        btnAction = (Button)itemView.findViewById(R.id.btnAction);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        // Runs first so notificationData and notification hold this row's values.
        super.populateWithData(data, inflater);

        imgConnection.setData(null);
        lblMessage.setText("");
        lblName.setText("");

        lblMessage.setText(notificationData.message);
        lblName.setText(notificationData.name);

        imgConnection.setBackground(null);
        imgConnection.setImageDrawable(null);
        if (notificationData.imageResId != 0) {
            // Resource id 0 means no drawable; a non-zero id takes precedence over the Parse file.
            imgConnection.setBackground(ContextCompat.getDrawable(inflater.getContext(), notificationData.imageResId));
        }
        else if (notificationData.image != null) {
            imgConnection.setParseFile(notificationData.image);
        }

        // An empty btn1Text leaves the button's current text, which on a recycled row may be the
        // text from an earlier binding.
        if (!TextUtils.isEmpty(notificationData.btn1Text))
            btnAction.setText(notificationData.btn1Text);

        lblName.setVisibility(lblName.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);
        lblMessage.setVisibility(lblMessage.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);

        // click handlers

        btnAction.setEnabled(true);
        // The listener is replaced on each bind and reads notification at click time, so it acts
        // on the notification currently bound.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot send the request twice; re-enabled if
                // the call fails or the row is bound again.
                btnAction.setEnabled(false);
                // The cloud function receives only the notification's objectId.
                Map<String,String> data = new HashMap<String,String>();
                data.put("objectId", notification.getObjectId());
                // Shown before the call starts and hidden in the callback whether the call
                // succeeds or fails.
                Utils.showProgressDialog(itemView.getContext());
                ParseCloud.callFunctionInBackground("AcceptConnectionRequest", data, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e == null) {
                            // With no adapter set, the row stays in the list even though the
                            // request succeeded.
                            if (adapter != null) {
                                adapter.removeCell(NotificationConnectionInvite.this);
                            }
                        }
                        else {
                            btnAction.setEnabled(true);
                        }

                        // Runs after both outcomes, so the dialog never stays open after the call
                        // ends.
                        Utils.hideProgressDialog(itemView.getContext());
                    }
                });
            }
        });
    }
}
