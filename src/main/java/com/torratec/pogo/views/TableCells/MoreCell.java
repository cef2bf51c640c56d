/*
 * Shows a title row that starts the stored Intent when tapped.
 */
package com.torratec.pogo.views.TableCells;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;

import java.util.HashMap;

public class MoreCell extends ClickableViewHolder {

    TextView lblTitle;
    /**
     * Replaced on every bind, so a click uses the intent of the data currently shown; null means
     * the tap only runs the base handling.
     */
    Intent intent;

    public static MoreCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new MoreCell(inflater.inflate(R.layout.cell_more, parent, false));
    }

    public MoreCell(View itemView) {
        super(itemView);
        lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        HashMap<String, Object> itemData = (HashMap<String, Object>)data;
        lblTitle.setText((String)itemData.get("title"));
        intent = (Intent)itemData.get("intent");
    }

    @Override
    public void onClick(View view) {
        // The base click handling runs before the activity starts.
        super.onClick(view);
        if (intent != null) {
            // Started with the row view's context.
            view.getContext().startActivity(intent);
        }
    }

    public static class DataBuilder extends HashMap<String, Object> {

        public DataBuilder setTitle(String title) {
            put("title", title);
            return this;
        }
        public DataBuilder setIntent(Intent intent) {
            put("intent", intent);
            return this;
        }
    }
}
