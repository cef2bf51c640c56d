/*
 * Binds one list row to a Parse object that is either a "Group" or any other class, using the
 * keyed values a caller puts into DataBuilder. DataBuilder's setters write fixed keys that
 * populateWithData reads back. The "selected" flag swaps the action buttons for a selection
 * container, and the "pending" flag shows a pending label. Groups show their description, the
 * theme picture and colour, and a member count after the location text. Other objects show about
 * text and their own picture, and tapping the image opens the profile.
 */
package com.torratec.pogo.views.TableCells;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.WebImage;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;

public class ConnectionEntryCell extends ClickableViewHolder {

    /**
     * Visible only while the row is selected; the request and chat buttons are made INVISIBLE
     * then, so they keep their space in the layout.
     */
    View selectionContainer;
    TextView lblName;
    TextView lblLocation;
    WebImage imgUser;
    TextView lblAbout;
    View btnRequestRide;
    View btnChat;
    View pendingView;

    /**
     * attachToRoot is false so the RecyclerView, not the inflater, attaches the row to the parent.
     */
    public static ConnectionEntryCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new ConnectionEntryCell(inflater.inflate(R.layout.cell_connection_entry, parent, false));
    }

    public ConnectionEntryCell(View itemView) {
        super(itemView);

        lblName = (TextView)itemView.findViewById(R.id.lblName);
        lblLocation = (TextView)itemView.findViewById(R.id.lblLocation);
        lblAbout = (TextView) itemView.findViewById(R.id.lblAbout);
        imgUser = (WebImage)itemView.findViewById(R.id.imgUser);
        selectionContainer = itemView.findViewById(R.id.selectionContainer);
        btnRequestRide = itemView.findViewById(R.id.btnRequestRide);
        btnChat = itemView.findViewById(R.id.btnChat);
        pendingView = itemView.findViewById(R.id.lblPending);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {

        DataBuilder builder = (DataBuilder) data;
        // A missing "selected" key counts as not selected; the cast unboxes a Boolean, which
        // setSelected always stores.
        boolean selected = builder.containsKey("selected") && (boolean)builder.get("selected");

        selectionContainer.setVisibility(selected ? View.VISIBLE : View.GONE);
        btnRequestRide.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        btnChat.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);

        final ParseObject parseObject = (ParseObject)builder.get("parseObject");
        pendingView.setVisibility(builder.containsKey("pending") && (boolean)builder.get("pending") ? View.VISIBLE : View.GONE);

        // Stays 0 for non-group objects, so only groups can get the member suffix below.
        int count = 0;
        if ("Group".equals(parseObject.getClassName())) {
            lblAbout.setText(parseObject.getString("description"));
            ParseObject theme = parseObject.getParseObject("theme");
            imgUser.setParseFile(theme.getParseFile("picture"));
            // The stored colour lacks the leading '#' that Color.parseColor needs, so for example
            // "FF8800" becomes "#FF8800".
            imgUser.setBackgroundColor(Color.parseColor("#" + theme.getString("color")));
            count = parseObject.getInt("count");
        } else {
            lblAbout.setText(Utils.userAbout(parseObject));
            imgUser.setParseFile(parseObject.getParseFile("picture"));
        }

        lblName.setText(Utils.firstNameLastInitialOrMe(parseObject));
        lblLocation.setText(Utils.neighborhoodOrDistance(parseObject));

        // For location "Downtown", a count of 1 gives "Downtown | 1 Member" and a count of 5 gives
        // "Downtown | 5 Members"; a count of 0 adds nothing.
        if (count != 0) {
            lblLocation.setText(lblLocation.getText() + " | " + count + (count == 1 ? " Member" : " Members"));
        }

        // The location is hidden when the row shows the current user.
        lblLocation.setVisibility(Utils.isMe(parseObject) ? View.GONE : View.VISIBLE);

        // The listener is replaced on every bind, so a recycled holder opens the profile of the
        // object it was bound to last.
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.gotoProfile(itemView.getContext(), parseObject);
            }
        });
    }

    /**
     * The keys written here must match the literals read in populateWithData; each setter returns
     * this so calls can be chained.
     */
    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setParseObject(ParseObject obj) {
            put("parseObject", obj);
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
        public ParseObject getParseObject() { return (ParseObject) get("parseObject"); }
    }
}
