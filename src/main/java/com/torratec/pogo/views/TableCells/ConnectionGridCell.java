/*
 * Lays out a collection of connection views in a GridLayout: the inherited
 * ConnectionCollectionCell binding creates each view through inflateView and places it through
 * addConnectionView. Binding clears the grid and sets its row width before handing over to the
 * base class.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.GridLayout;
import com.torratec.pogo.R;

import java.util.HashMap;

public class ConnectionGridCell extends ConnectionCollectionCell {

    GridLayout grid;

    public static ConnectionGridCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new ConnectionGridCell(inflater.inflate(R.layout.cell_connection_grid, parent, false));
    }

    public ConnectionGridCell(View itemView) {
        super(itemView);
        grid = (GridLayout)itemView.findViewById(R.id.grid);
    }

    @Override
    protected void addConnectionView(View v) {
        grid.addGridView(v);
    }

    @Override
    protected View inflateView(int layoutRes, LayoutInflater inflater) {
        // Passing the grid as parent with attachToRoot false gives the child the grid's layout
        // params while leaving the adding to addGridView.
        return inflater.inflate(layoutRes, grid, false);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        HashMap<String, Object> map = (HashMap<String, Object>)data;
        // Holders are recycled, so views from the previous binding must be removed before new ones
        // are added.
        grid.removeAllViews();
        // Defaults to 3 per row when the key is missing. It is set before delegating, because the
        // base binding is what adds the views.
        grid.rowWidth = map.containsKey(DataBuilder.key_rowWidth) ? (int)map.get(DataBuilder.key_rowWidth) : 3;

        super.populateWithData(data, inflater);
    }

    public static class DataBuilder extends ConnectionCollectionCell.DataBuilder {
        public static final String key_rowWidth = "rowWidth";

        public DataBuilder setRowWidth(int rowWidth) {
            put(key_rowWidth, rowWidth);
            return this;
        }
    }
}
