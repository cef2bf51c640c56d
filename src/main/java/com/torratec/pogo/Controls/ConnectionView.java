/*
 * Shows a connection's picture and name, with an optional badge and connect button, as configured
 * by a DataBuilder map. setData looks up its child views on each call and hides the button, then
 * branches on the payload type. A ParseObject is fetched, then its badge, image and name are
 * filled in, and a join or invite button is offered when the status is not Connected. A local
 * contact shows its name and photo, plus a button that saves an "Invite" with its phone numbers.
 * doConnectionRequest performs a group join or calls the "RequestConnection" cloud function,
 * re-enabling the button on error or sending a local broadcast on success.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Constants;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;
import java.util.Map;

//Displays connection image and name
//Allows to be clicked on
//Allows to be authorized/connected
public class ConnectionView extends LinearLayout {
    ConnectionImageView img;
    TextView lblName;
    View badge;
    View btnConnect;

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //Holds the payload ("connection") and display options:
    //ParseObject on connected objects (Group, Child, User)
    //Local Contact on contacts
    public static class DataBuilder extends HashMap<String, Object> {
        /**
         * These defaults matter because setData unboxes "showName" and "firstNameOnly" with plain
         * casts, which need the keys to be present.
         */
        public DataBuilder() {
            //Default values
            setFirstNameOnly(false);
            setShowName(true);
            setConnectionStatus(Constants.ConnectionStatus.Connected);
        }

        public DataBuilder setFirstNameOnly(boolean val) {
            put("firstNameOnly", val);
            return this;
        }

        public DataBuilder setShowName(boolean val) {
            put("showName", val);
            return this;
        }

        public DataBuilder setConnection(Object obj) {
            put("connection", obj);
            return this;
        }

        /**
         * setData offers the connect button only when this status is something other than
         * Connected.
         */
        public DataBuilder setConnectionStatus(Constants.ConnectionStatus status) {
            put("status", status);
            return this;
        }
    }

    public void setData(final DataBuilder data) {
        lblName = (TextView)findViewById(R.id.lblName);
        // The cast unboxes a Boolean, so a builder whose "showName" entry was removed would fail
        // here.
        lblName.setVisibility((boolean)data.get("showName") ? View.VISIBLE : View.GONE);
        img = (ConnectionImageView)findViewById(R.id.imgConnection);
        btnConnect = findViewById(R.id.btnConnect);
        badge = findViewById(R.id.badge);

        // Hidden first so that a reused view does not keep the button from its previous payload.
        if (btnConnect != null)
            btnConnect.setVisibility(View.GONE);

        final Object connection = data.get("connection");

        // With no payload, the method returns after only the name visibility and the button have
        // been reset.
        if(connection == null)
            return;

        if (connection instanceof ParseObject) {
            final ParseObject connectionObject = (ParseObject) connection;

            // The profile link works right away, even before the background fetch finishes.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.gotoProfile(getContext(), connectionObject);
                }
            });

            connectionObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e != null || object == null)
                        return;

                    // The badge shows when the object has non-empty special instructions.
                    if(badge != null)
                        badge.setVisibility(TextUtils.isEmpty(Utils.specialInstructions(object)) ?
                                View.GONE : View.VISIBLE);

                    if (img != null) {
                            img.setData(object);
                    }
                    if (lblName != null) {
                        //Get Name First as Necessary
                        String name;
                        // For example, a Group shows its "name". A person shows only "firstName"
                        // when firstNameOnly is true, and otherwise the full name. Either way, the
                        // current user's own object shows as "Me".
                        if (object.getClassName().equals("Group")) {
                            name = object.getString("name");
                        }
                        else {
                            name = (boolean) data.get("firstNameOnly") ? object.getString("firstName") : Utils.fullName(object);
                        }

                        //Swap an ME as Necessary
                        if (Utils.isMe(object)) {
                            name = "Me";
                        }

                        lblName.setText(name);
                    }
                    if (btnConnect != null) {
                        btnConnect.setVisibility(View.GONE);
                        //Now Get Connection Status
                        if (!Utils.isMe(object) && data.containsKey("status")) {
                            final Constants.ConnectionStatus status = (Constants.ConnectionStatus)data.get("status");

                            if (status != Constants.ConnectionStatus.Connected) {
                                btnConnect.setVisibility(View.VISIBLE);

                                // For a group, Pending shows a disabled "Pending" button. Any
                                // other non-connected status shows an enabled "Join" button that
                                // joins at once, without a dialog.
                                if (object.getClassName().equals("Group")) {
                                    ((TextView)btnConnect).setText(status == Constants.ConnectionStatus.Pending ? "Pending" : "Join");
                                    btnConnect.setEnabled(status != Constants.ConnectionStatus.Pending);
                                    btnConnect.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            doConnectionRequest(object);
                                        }
                                    });
                                }
                                else {
                                    // For a person, the button keeps the text from its layout, and
                                    // a tap asks for confirmation before sending the request.
                                    btnConnect.setEnabled(status != Constants.ConnectionStatus.Pending);
                                    btnConnect.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String name = object.getClassName().equals("Group") ? object.getString("name") :
                                                    (boolean) data.get("firstNameOnly") ? object.getString("firstName") : Utils.fullName(object);

                                            AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionView.this.getContext());
                                            builder.setTitle("Invite to Connect?")
                                                    .setMessage("We'll send an invite to " + name + ". Once they confirm you will be connected!")
                                                    .setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // This updates only the builder map. The button
                                                            // itself is disabled by doConnectionRequest while
                                                            // the request runs.
                                                            data.setConnectionStatus(Constants.ConnectionStatus.Pending);
                                                            doConnectionRequest(object);
                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", null)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
        }
        else if(connection instanceof Utils.LocalContact) {
            final Utils.LocalContact contact = (Utils.LocalContact)connection;

            // Contacts skip the background fetch, since name, photo and numbers are already held
            // locally.
            lblName.setText(contact.name);
            if(img != null) {
                // A contact with no thumbnail clears the image instead of keeping one from an
                // earlier payload.
                if(!TextUtils.isEmpty(contact.photoThumbURI))
                    img.setImageURI(Uri.parse(contact.photoThumbURI));
                else
                    img.setImageDrawable(null);
            }
            if(btnConnect != null) {
                // The invite button is offered only when the contact has at least one phone
                // number.
                btnConnect.setVisibility(contact.numbers.isEmpty() ? View.GONE : View.VISIBLE);
                btnConnect.setEnabled(!contact.numbers.isEmpty());
                btnConnect.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Send an invite for the contact's phone numbers
                        btnConnect.setEnabled(false);
                        ParseObject invite = ParseObject.create("Invite");
                        // Splits on single spaces, so "Jo Ann Smith" gives firstName "Jo" and
                        // lastName "Ann", and later words are not stored.
                        String names[] = contact.name.split(" ");
                        if(names.length == 0)
                            return;
                        invite.put("firstName", names[0]);
                        if(names.length > 1)
                            invite.put("lastName", names[1]);

                        invite.put("phoneNumbers", contact.numbers);

                        Utils.showProgressDialog(getContext());
                        // A failed save re-enables the button for a retry. A successful save
                        // leaves it disabled, so this view cannot send the same invite twice.
                        invite.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null)
                                    btnConnect.setEnabled(true);

                                Utils.hideProgressDialog(getContext());
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Only ParseObject payloads are acted on. The method is reached from btnConnect's click
     * handlers, which is why btnConnect is used without a null check.
     */
    void doConnectionRequest(final Object data) {
        if(data instanceof ParseObject) {
            final ParseObject item = (ParseObject) data;
            if(item.getClassName().equals("Group")) {
                Utils.showProgressDialog(getContext());
                btnConnect.setEnabled(false);

                Utils.doGroupJoin(Utils.getBaseActivity(getContext()), item, new Utils.CompletionHandler() {
                    @Override
                    public void onComplete(Object result, Object error) {
                        // A true result re-enables the button so the join can be retried.
                        // Otherwise a "join_request_sent" local broadcast lets other screens
                        // react.
                        if(Utils.handleParseError(getContext(), (ParseException) error)) {
                            btnConnect.setEnabled(true);
                        }
                        else {
                            Intent intent = new Intent("join_request_sent");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }
                        // The progress dialog is hidden on both the error and the success path.
                        Utils.hideProgressDialog(getContext());
                    }
                });
            }
            else {
                Utils.showProgressDialog(getContext());

                Map<String, Object> params = new HashMap<String, Object>();
                // The cloud function receives only the target object's id.
                params.put("objectId", item.getObjectId());

                btnConnect.setEnabled(false);
                ParseCloud.callFunctionInBackground("RequestConnection", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (Utils.handleParseError(getContext(), e)) {
                            btnConnect.setEnabled(true);
                        } else {
                            // Sent through LocalBroadcastManager, so only receivers inside this
                            // app see it.
                            Intent intent = new Intent("connection_request_sent");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }

                        Utils.hideProgressDialog(getContext());
                    }
                });
            }
        }
    }
}
