/*
 * Binds a HashMap holding an optional title, message and date string, plus optional title and
 * message colours, to a text cell. DataBuilder fills the same map keys that populateWithData
 * reads. An empty or missing string hides its view. A missing colour restores the layout's colour
 * captured at construction, so a recycled holder does not keep colours from an earlier binding.
 */
package com.torratec.pogo.views.TableCells;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;

import java.util.HashMap;

/**
 * Renders informational text cell with optional date in lower right.
 */
public class TextCell extends ClickableViewHolder {

    TextView lblTitle;
    TextView lblMessage;
    TextView lblDate;
    View titleContainer;
    /**
     * Captured from the inflated layout before any binding, so later bindings without a colour can
     * revert to them.
     */
    private final ColorStateList defaultTitleColors;
    private final ColorStateList defaultMessageColors;

    public static TextCell Create(LayoutInflater inflater, ViewGroup parent){
        View view = inflater.inflate(R.layout.view_text_cell, parent, false);
        return new TextCell(view);
    }

    public TextCell(View itemView) {
        super(itemView);

        lblTitle = (TextView)  itemView.findViewById(R.id.lblTitle);
        lblMessage = (TextView)  itemView.findViewById(R.id.lblMessage);
        lblDate = (TextView)  itemView.findViewById(R.id.lblDate);
        titleContainer = itemView.findViewById(R.id.titleContainer);
        defaultTitleColors = lblTitle.getTextColors();
        defaultMessageColors = lblMessage.getTextColors();
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        // Accepts any HashMap using these keys, not only DataBuilder; text values must be Strings
        // and colours Integers, or the casts throw.
        HashMap<String, Object> map = (HashMap<String, Object>)data;

        String title = (String)map.get("title");
        if(TextUtils.isEmpty(title)){
            lblTitle.setVisibility(View.GONE);
        }else{
            if(map.containsKey("titleColor")) {
                // A packed colour int as setTextColor(int) takes it, stored boxed by setTitleColor
                // and unboxed by this cast.
                int color = (int) map.get("titleColor");
                lblTitle.setTextColor(color);
            } else {
                lblTitle.setTextColor(defaultTitleColors);
            }
            lblTitle.setText(title);
            lblTitle.setVisibility(View.VISIBLE);
        }

        String msg =  (String)map.get("msg");
        if(TextUtils.isEmpty(msg)){
            lblMessage.setVisibility(View.GONE);
        }else{
            if(map.containsKey("msgColor")) {
                int color = (int) map.get("msgColor");
                lblMessage.setTextColor(color);
            } else {
                lblMessage.setTextColor(defaultMessageColors);
            }
            lblMessage.setText(msg);
            lblMessage.setVisibility(View.VISIBLE);
        }

        String date =  (String)map.get("date");
        if(TextUtils.isEmpty(date)){
            lblDate.setVisibility(View.GONE);
        }else{
            lblDate.setText(date);
            lblDate.setVisibility(View.VISIBLE);
        }

        // titleContainer may be absent from the layout. When present, it is hidden whenever both
        // title and message are empty, whatever the date.
        if(titleContainer != null){
            titleContainer.setVisibility((TextUtils.isEmpty(title) && TextUtils.isEmpty(msg)) ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Each setter stores its value under the key populateWithData reads and returns this for
     * chaining; the colour setters store boxed ints.
     */
    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setTitle(String title){
            put("title", title);
            return this;
        }

        public DataBuilder setTitleColor(int color){
            put("titleColor", color);
            return this;
        }

        public DataBuilder setMessage(String msg){
            put("msg", msg);
            return this;
        }

        public DataBuilder setMessageColor(int color){
            put("msgColor", color);
            return this;
        }

        public DataBuilder setDate(String date){
            put("date", date);
            return this;
        }
    }
}
