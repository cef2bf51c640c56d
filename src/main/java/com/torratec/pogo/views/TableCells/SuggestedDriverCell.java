/*
 * Card for a suggested driver, bound from a DataBuilder carrying the driver ParseObject and a
 * selected flag. When selected, the selection container shows and the request and chat buttons
 * become invisible while keeping their space; otherwise the container is gone and the buttons
 * show. Name, location and about text come from Utils helpers, and tapping the photo opens the
 * driver's profile.
 */
package com.torratec.pogo.views.TableCells;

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

public class SuggestedDriverCell extends ClickableViewHolder {
    TextView lblName;
    TextView lblLocation;
    TextView lblAbout;
    WebImage imgUser;
    View selectionContainer;
    View btnRequestRide;
    View btnChat;

    public static SuggestedDriverCell Create(LayoutInflater inflater, ViewGroup parent)
    {
        return new SuggestedDriverCell(inflater.inflate(R.layout.cell_suggested_driver, parent, false));
    }

    public SuggestedDriverCell(View itemView) {
        super(itemView);
        lblName = (TextView) itemView.findViewById(R.id.lblName);
        lblLocation = (TextView) itemView.findViewById(R.id.lblLocation);
        lblAbout = (TextView) itemView.findViewById(R.id.lblAbout);
        imgUser = (WebImage) itemView.findViewById(R.id.imgUser);
        selectionContainer = itemView.findViewById(R.id.selectionContainer);
        btnRequestRide = itemView.findViewById(R.id.btnRequestRide);
        btnChat = itemView.findViewById(R.id.btnChat);
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater)
    {
        DataBuilder data = (DataBuilder) _data;
        // The selected key must be set, since unboxing a missing value throws a
        // NullPointerException.
        boolean selected = (Boolean) data.get("selected");
        selectionContainer.setVisibility(selected ? View.VISIBLE : View.GONE);
        btnRequestRide.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        btnChat.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        // Final so the photo's click listener can capture this bind's driver.
        final ParseObject driver = (ParseObject) data.get("driver");

        lblName.setText(Utils.firstNameLastInitial(driver));
        lblLocation.setText(Utils.neighborhoodOrDistance(driver));
        lblAbout.setText(Utils.userAbout(driver));

        imgUser.setParseFile(driver.getParseFile("picture"));
        // A new listener is set on every bind, so a reused holder always opens the profile of the
        // driver it now shows.
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.gotoProfile(itemView.getContext(), driver);
            }
        });
    }


    /**
     * Both setters need to be called before binding, because populateWithData reads the driver and
     * selected keys unconditionally.
     */
    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setDriver(ParseObject driver) {
            put("driver", driver);
            return this;
        }

        public DataBuilder setSelected(boolean _selected) {
            put("selected", _selected);
            return this;
        }

    }

}
