/*
 * Hosts any view inside a FrameLayout built in code, taking either a ready view under "view" or a
 * layout resource id under "layout", which is inflated on each bind.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torratec.pogo.Controls.ClickableViewHolder;

import java.util.HashMap;

public class CustomViewCell extends ClickableViewHolder {

    public static CustomViewCell Create(LayoutInflater inflater, ViewGroup parent) {
        // Full width and content height. RecyclerView params are used because the frame is the
        // row's root view.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setLayoutParams(params);
        return new CustomViewCell(layout);
    }

    public CustomViewCell(View itemView) {
        super(itemView);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {

        HashMap<String, Object> map = (HashMap<String, Object>)data;

        View view = (View)map.get("view");

        // A supplied view takes precedence; the layout resource is used only when no view was
        // given.
        if (view == null && map.containsKey("layout")) {
            view = inflater.inflate((int)map.get("layout"), (ViewGroup)itemView, false);
        }

        // With neither key present, the frame keeps whatever child it showed before.
        if (view == null) return;

        // A view can have only one parent, and addView fails if it still has one, so the view is
        // detached first, for example from a row that showed it earlier.
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        ((ViewGroup)itemView).removeAllViews();
        ((ViewGroup)itemView).addView(view);
    }

    /**
     * Inherits the collection builder's setters, but only "view" and "layout" are read by this
     * cell.
     */
    public static class DataBuilder extends ConnectionCollectionCell.DataBuilder {

        public DataBuilder setView(View v) {
            this.put("view", v);
            return this;
        }

        public DataBuilder setViewLayout(int layout) {
            this.put("layout", layout);
            return this;
        }
    }
}
