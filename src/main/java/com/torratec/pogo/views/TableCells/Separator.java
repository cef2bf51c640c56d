/*
 * Fixed separator cell inflated from cell_separator.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.R;

public class Separator
    extends BaseTableCell
{
    public static Separator Create(LayoutInflater inflater, ViewGroup parent)
    {
        return new Separator(inflater.inflate(R.layout.cell_separator, parent, false));
    }

    public Separator(View itemView) {
        super(itemView);
    }

    /**
     * The data argument is ignored, so binding never changes the view.
     */
    @Override
    public void populateWithData(Object data, LayoutInflater inflater)
    {
    }
}
