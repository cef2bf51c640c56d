/*
 * Shows a tappable row with a title and an icon, configured through a DataBuilder map with the
 * keys title, icon and listener.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;

public class QuickActionCell extends ClickableViewHolder {

    public static QuickActionCell Create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cell_quick_action, parent, false);
        return new QuickActionCell(view);
    }

    TextView lblTitle;
    View iconView;
    View root;

    public QuickActionCell(View itemView) {
        super(itemView);

        lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
        iconView = itemView.findViewById(R.id.imgIcon);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        DataBuilder cellData = (DataBuilder) data;

        // The title and icon change only when their key is present; otherwise the views keep their
        // previous content.
        if (cellData.containsKey("title")) {
            lblTitle.setText((String) cellData.get("title"));
        }

        if (cellData.containsKey("icon")) {
            iconView.setBackgroundResource((Integer)cellData.get("icon"));
        }

        // The listener is cleared when absent, so a reused row does not run a previous row's
        // action.
        if (cellData.containsKey("listener")) {
            itemView.setOnClickListener((View.OnClickListener)cellData.get("listener"));
        } else {
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Extends ConnectionCollectionCell's builder. setTitle is overridden to store under "title"
     * and return this subtype, so calls can chain into setIcon and setOnClickListener.
     */
    public static class DataBuilder extends ConnectionCollectionCell.DataBuilder {
        @Override
        public DataBuilder setTitle(String title) {
            put("title", title);
            return this;
        }
        public DataBuilder setIcon(int resId) {
            // The int resource id is boxed to an Integer here and cast back when binding.
            put("icon", resId);
            return this;
        }

        public DataBuilder setOnClickListener(View.OnClickListener listener) {
            put("listener", listener);
            return this;
        }

    }
}
