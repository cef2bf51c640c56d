/*
 * Base RecyclerView holder whose populateWithData and onRecycled do nothing here, for subclasses
 * to override. adapter is a public field for callers to set.
 */
package com.torratec.pogo.views.TableCells;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.torratec.pogo.Utils.RecyclerAdapter;

public class BaseTableCell extends RecyclerView.ViewHolder {
    public RecyclerAdapter adapter;

    public BaseTableCell(View itemView) {
        super(itemView);
    }

    public void populateWithData(Object o, LayoutInflater inflater) {

    }

    public void onRecycled() {

    }
}
