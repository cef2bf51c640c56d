/*
 * Binds a title, message and date from a string-keyed map into an announcement row, hiding each
 * label whose text is empty or absent. DataBuilder fills that map with the keys populateWithData
 * reads, and optional colour entries override the label colours.
 */
package com.torratec.pogo.views.TableCells;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.R;

import java.util.HashMap;

public class AnnouncementCell extends BaseTableCell {

    public static AnnouncementCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new AnnouncementCell(inflater.inflate(R.layout.cell_announcement, parent, false));
    }

    TextView lblTitle;
    TextView lblMessage;
    TextView lblDate;
    /**
     * Captured in the constructor, before any data is bound, so a recycled cell can return to the
     * layout colours after a row that set its own.
     */
    private final ColorStateList defaultTitleColor;
    private final ColorStateList defaultMessageColor;

    public AnnouncementCell(View itemView) {
        super(itemView);
        lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
        lblMessage = (TextView) itemView.findViewById(R.id.lblMessage);
        lblDate = (TextView) itemView.findViewById(R.id.lblDate);
        defaultTitleColor = lblTitle.getTextColors();
        defaultMessageColor = lblMessage.getTextColors();
    }

    /**
     * Keys must match those read in populateWithData: "title", "titleColor", "msg", "msgColor" and
     * "date". Colours are stored as int colour values.
     */
    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setTitle(String val) { put("title", val); return this; }
        public DataBuilder setTitleColor(int val) { put("titleColor", val); return this; }
        public DataBuilder setMessage(String val) { put("msg", val); return this; }
        public DataBuilder setMessageColor(int val) { put("msgColor", val); return this; }
        public DataBuilder setDate(String val) { put("date", val); return this; }
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater) {
        // Any HashMap with these keys works, not only a DataBuilder. A missing text key reads as
        // null and hides its label.
        HashMap data = (HashMap) _data;
        String text = (String) data.get("title");
        if (TextUtils.isEmpty(text)) {
            lblTitle.setVisibility(View.GONE);
        } else {
            // The colour is applied only when given. Otherwise the label gets its layout's
            // default colour back.
            if (data.containsKey("titleColor")) {
                lblTitle.setTextColor((int) data.get("titleColor"));
            } else {
                lblTitle.setTextColor(defaultTitleColor);
            }
            lblTitle.setText(text);
            lblTitle.setVisibility(View.VISIBLE);
        }

        text = (String) data.get("msg");
        if (TextUtils.isEmpty(text)) {
            lblMessage.setVisibility(View.GONE);
        } else {
            // Same rule as the title: a row with msgColor followed on the same cell by a row
            // without it gets defaultMessageColor back instead of keeping the earlier colour.
            if (data.containsKey("msgColor")) {
                lblMessage.setTextColor((int) data.get("msgColor"));
            } else {
                lblMessage.setTextColor(defaultMessageColor);
            }
            lblMessage.setText(text);
            lblMessage.setVisibility(View.VISIBLE);
        }

        text = (String) data.get("date");
        // The date has no colour entry, so it keeps the layout's colour.
        if (TextUtils.isEmpty(text)) {
            lblDate.setVisibility(View.GONE);
        } else {
            lblDate.setText(text);
            lblDate.setVisibility(View.VISIBLE);
        }
    }
}
