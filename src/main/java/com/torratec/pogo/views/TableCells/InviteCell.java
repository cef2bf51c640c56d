/*
 * Shows one invite target, which is either a Parse object that is fetched in the background before
 * display or a local phone contact. Each bind first blanks the labels and image, so a recycled row
 * shows nothing stale while a fetch is pending. boundConnection records the current connection so
 * that a late fetch callback for an earlier binding is ignored. The "selected" flag sets the row's
 * selected state, and "pending" shows the pending indicator in place of the selected one.
 */
package com.torratec.pogo.views.TableCells;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;

public class InviteCell extends ClickableViewHolder {

    ConnectionImageView connectionImage;
    TextView lblName;
    TextView lblMessage;
    View viewPending;
    View viewSelected;
    /**
     * The connection last bound to this holder, compared by reference in the fetch callback.
     */
    private Object boundConnection;

    public static InviteCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new InviteCell(inflater.inflate(R.layout.view_invite_entry, parent, false));
    }

    public InviteCell(View itemView) {
        super(itemView);

        lblMessage = (TextView)itemView.findViewById(R.id.lblMessage);
        connectionImage = (ConnectionImageView)itemView.findViewById(R.id.imgConnection);
        // The image does not take taps itself.
        connectionImage.setClickable(false);
        lblName = (TextView)itemView.findViewById(R.id.lblName);
        viewPending = itemView.findViewById(R.id.pending);
        viewSelected = itemView.findViewById(R.id.selected);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        DataBuilder builder = (DataBuilder)data;

        lblMessage.setText("");
        lblName.setText("");
        connectionImage.setData(null);

        // A missing key gives false.
        itemView.setSelected(builder.get("selected") == null ? false : (boolean)builder.get("selected"));
        boolean isPending = builder.get("pending") != null && (boolean)builder.get("pending");
        viewPending.setVisibility(isPending ? View.VISIBLE : View.GONE);
        // Exactly one of the two indicators is shown at a time.
        viewSelected.setVisibility(isPending ? View.GONE : View.VISIBLE);

        Object obj = builder.get("connection");
        boundConnection = obj;
        if (obj instanceof ParseObject) {
            final ParseObject parseObject = (ParseObject)obj;
            // The callback can run after the row has been rebound to something else, which the
            // check below handles.
            parseObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {
                    // Example: the row is bound to A and A's fetch starts, then the row is rebound
                    // to B; when A's fetch finishes, boundConnection is B, so nothing is written.
                    // If the fetch fails, the fields stay blank from the reset.
                    if (e != null || boundConnection != parseObject) return;
                    connectionImage.setData(object);
                    lblName.setText(Utils.fullName(object));
                    // Groups show their member count, such as "1 Member" or "3 Members"; other
                    // objects show a neighbourhood or distance.
                    if (object.getClassName().equals("Group"))
                        lblMessage.setText(object.getInt("count") + (object.getInt("count") == 1 ? " Member" : " Members"));
                    else
                        lblMessage.setText(Utils.neighborhoodOrDistance(object));
                }
            });
        }
        else if (obj instanceof Utils.LocalContact) {
            Utils.LocalContact localContact = (Utils.LocalContact)obj;

            // A null or empty thumbnail URI clears the image.
            if (!TextUtils.isEmpty(localContact.photoThumbURI))
                connectionImage.setImageURI(Uri.parse(localContact.photoThumbURI));
            else
                connectionImage.setImageDrawable(null);
            lblName.setText(localContact.name);
            // Only the first number is shown; with no numbers the message stays blank from the
            // reset.
            if (!localContact.numbers.isEmpty()) {
                lblMessage.setText(Utils.friendlyPhoneNumber(localContact.numbers.get(0)));
            }
        }
    }


    /**
     * Keys written here are read by populateWithData; isPending follows the same
     * missing-key-is-false rule.
     */
    public static class DataBuilder extends HashMap<String, Object> {

        public DataBuilder setConnection(Object connection) {
            put("connection", connection);
            return this;
        }
        public DataBuilder setSelected(boolean selected) {
            put("selected", selected);
            return this;
        }
        public DataBuilder setPending(boolean pending) {
            put("pending", pending);
            return this;
        }

        public boolean isPending() {
            return (containsKey("pending") && (boolean)get("pending"));
        }

        public Object getConnection() {
            return get("connection");
        }
    }

}
