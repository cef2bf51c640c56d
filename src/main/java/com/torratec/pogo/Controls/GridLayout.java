/*
 * Vertical stack of rows, each a horizontal LinearLayout of rowWidth equal-weight FrameLayout
 * cells holding one view apiece. addGridView puts a view in the first empty cell of the last row
 * and appends a new row when that row is full.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class GridLayout extends LinearLayout {
    /**
     * Cells per new row; changing it only affects rows added afterwards.
     */
    public int rowWidth = 3;
    LinearLayout curRow;
    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void addGridView(View view) {

        if (getChildCount() == 0) {
            addRow();
            addGridView(view);
            return;
        }
        // Only the last row is searched, so empty cells in earlier rows are not refilled; every
        // child is assumed to be a row built by addRow.
        LinearLayout row = (LinearLayout)getChildAt(getChildCount() - 1);
        for (int i =0; i < row.getChildCount(); i++) {
            FrameLayout column = (FrameLayout) row.getChildAt(i);
            if (column.getChildCount() == 0) {
                if (view.getParent() != null)
                    ((ViewGroup)view.getParent()).removeView(view);
                column.addView(view);
                return;
            }
        }
        // With rowWidth 0 or less a new row has no cells, so the view is not placed and the
        // recursion stops here.
        if (rowWidth > 0) {
            addRow();
            addGridView(view);
        }
    }


    LinearLayout addRow() {
        LinearLayout.LayoutParams linpar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(linpar);
        addView(row);
        for (int i =0; i < rowWidth; i++) {
            FrameLayout fr = new FrameLayout(getContext());
            LinearLayout.LayoutParams linpar2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linpar2.weight = 1.f;
            fr.setLayoutParams(linpar2);
            row.addView(fr);
        }
        return row;
    }
}
