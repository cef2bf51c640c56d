/*
 * Places connection views into a LinearLayout inside the cell; the inherited
 * ConnectionCollectionCell binding creates and adds them through the two hooks overridden here.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torratec.pogo.R;

public class ConnectionScrollCell extends ConnectionCollectionCell {

    LinearLayout layout;
    boolean isInitialized = false;

    public static ConnectionScrollCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new ConnectionScrollCell(inflater.inflate(R.layout.cell_connection_scroll, parent, false));
    }

    public ConnectionScrollCell(View itemView) {
        super(itemView);
        layout = (LinearLayout)itemView.findViewById(R.id.scrollLayout);
    }

    @Override
    public void addConnectionView(View v) {
        layout.addView(v);
    }

    @Override
    protected View inflateView(int layoutRes, LayoutInflater inflater) {
        return inflater.inflate(layoutRes, layout, false);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        // Clears the views left from the last binding of this recycled holder before the base
        // class adds the new ones.
        layout.removeAllViews();
        super.populateWithData(data, inflater);
    }
}
