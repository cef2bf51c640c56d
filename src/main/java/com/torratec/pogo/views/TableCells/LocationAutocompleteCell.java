/*
 * Shows the title and address of a place suggestion. DataBuilder fills them either from plain
 * strings or from a Parse place object, deriving the title and address from its fields. The place
 * id and the place object are stored alongside, but this cell reads only the title and address.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;

public class LocationAutocompleteCell extends ClickableViewHolder {

    TextView lblTitle;
    TextView lblAddress;

    public static LocationAutocompleteCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new LocationAutocompleteCell(inflater.inflate(R.layout.cell_location_autocomplete, parent, false));
    }

    public LocationAutocompleteCell(View itemView) {
        super(itemView);
        lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
        lblAddress = (TextView)itemView.findViewById(R.id.lblAddress);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        DataBuilder builder = (DataBuilder)data;

        lblTitle.setText((String)builder.get("title"));
        lblAddress.setText((String)builder.get("address"));

        super.populateWithData(data, inflater);
    }

    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setData(String title, String address, String placeId) {
            put("title", title);
            put("address", address);
            put("placeId", placeId);
            return this;
        }

        /**
         * A null place is stored as null and leaves title and address unset, so both labels get
         * null text.
         */
        public DataBuilder setParseData(ParseObject place) {
            put("place", place);
            if (place != null) {
                // Both index 0 and index 1 of the split are used, so the result needs at least two
                // parts.
                String[] addressParts = Utils.stripAddressAndSplit(place.getString("address"));
                // The place's name wins as the title; without one, the first address part becomes
                // the title and the second the address line. The Parse field is "placeID", but it
                // is stored under "placeId".
                setData(place.getString("name") != null ? place.getString("name") : addressParts[0], addressParts[1], place.getString("placeID"));
            }
            return this;
        }
    }
}
