/*
 * Row with an optional title, an optional "see more" button and separator, and a collection of
 * views built from a list of Parse objects, plus an optional trailing add button. populateWithData
 * reads the settings from a DataBuilder, creates each view through inflateView and places it
 * through addConnectionView. Here inflateView returns null and addConnectionView does nothing, so
 * those two hooks decide what is shown.
 */
package com.torratec.pogo.views.TableCells;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// DataBuilder -
//    connectionViewData
//    objects
//    layoutId
//

public class ConnectionCollectionCell extends ClickableViewHolder {
    public static class DataBuilder extends HashMap<String, Object> {
        /**
         * Defaults supply the keys that populateWithData unboxes without checks: showMore,
         * titleAlignment and layoutId must be present, or the unboxing fails. The defaults are an
         * empty title, no objects, a visible "see more" with no listener, a centred title, the
         * circle-name layout and a fresh ConnectionView.DataBuilder.
         */
        public DataBuilder() {
            setTitle("");
            setObjects(null);
            showMoreButton(true, null);
            titleAlignment(View.TEXT_ALIGNMENT_CENTER);
            setConnectionLayoutId(R.layout.view_connection_circle_name);
            setConnectionViewData(new ConnectionView.DataBuilder());
        }

        public DataBuilder setTitle(String val) { put("title", val); return this; }
        public DataBuilder setObjects(List<ParseObject> val) { put("objects", val); return this; }
        public DataBuilder showMoreButton(boolean show, View.OnClickListener listener) {
            put("showMore", show);
            put("moreListener", listener);
            return this;
        }
        public DataBuilder titleAlignment(int alignment) {
            put("titleAlignment", alignment);
            return this;
        }
        public DataBuilder setConnectionViewData(ConnectionView.DataBuilder val) { put("connectionViewData", val); return this; }
        public DataBuilder setConnectionLayoutId(int layoutId) { put("layoutId", layoutId); return this; }
        public DataBuilder setAddButton(int btnId, View.OnClickListener listener) {
            put("addBtnId", btnId);
            put("addListener", listener);
            return this;
        }
    }

    TextView lblTitle;
    Button btnSeeMore;
    View separator;
    List<View> views = new ArrayList<>();

    public ConnectionCollectionCell(View itemView) {
        super(itemView);
        lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
        btnSeeMore = (Button) itemView.findViewById(R.id.btnSeeMore);
        // Clearing the row's own listener leaves the "see more" button as the cell's click target.
        itemView.setOnClickListener(null);
        btnSeeMore.setOnClickListener(this);
        separator = itemView.findViewById(R.id.separator);
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater) {
        Map data = (HashMap) _data;
        btnSeeMore.setVisibility((Boolean) data.get("showMore") ? View.VISIBLE : View.GONE);
        separator.setVisibility(!(Boolean) data.get("showMore") ? View.GONE : View.VISIBLE);

        // With no listener given, the button falls back to the cell's own click handling. Setting
        // this again on each bind removes a listener left by an earlier row.
        if (data.get("moreListener") != null) {
            btnSeeMore.setOnClickListener((View.OnClickListener)data.get("moreListener"));
        } else {
            btnSeeMore.setOnClickListener(this);
        }

        if (!TextUtils.isEmpty((String)data.get("title"))) {
            // Only TEXT_ALIGNMENT_CENTER is kept; any other value becomes
            // TEXT_ALIGNMENT_TEXT_START.
            lblTitle.setTextAlignment(((int)data.get("titleAlignment")) == View.TEXT_ALIGNMENT_CENTER ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_TEXT_START);
            lblTitle.setText((String) data.get("title"));
            lblTitle.setVisibility(View.VISIBLE);
        } else {
            lblTitle.setVisibility(View.GONE);
        }

        List<ParseObject> objects = (List<ParseObject>) data.get("objects");
        if (objects != null) {
            for (ParseObject obj : objects) {
                View view = inflateView((int) data.get("layoutId"), inflater);
                // A null from inflateView skips the object, which is what happens when inflateView
                // is not overridden.
                if (view == null)
                    continue;
                if (view instanceof ConnectionView) {
                    // The same viewData builder serves every object. Its connection is set to the
                    // current object just before that view's setData.
                    ConnectionView.DataBuilder viewData = (ConnectionView.DataBuilder) data.get("connectionViewData");
                    viewData.setConnection(obj);
                    ((ConnectionView) view).setData(viewData);
                }
                addConnectionView(view);
            }
        }
        // The add button is appended after all object views, and only when setAddButton was
        // called.
        if (data.containsKey("addBtnId")) {
            View view = inflateView((int) data.get("addBtnId"), inflater);
            if (view != null) {
                view.setOnClickListener((View.OnClickListener) data.get("addListener"));
                addConnectionView(view);
            }
        }
    }

    protected void addConnectionView(View view) { }

    protected View inflateView(int layoutId, LayoutInflater inflater) {
        // subclasses inflate the view for the given layout
        return null;
    }
}
