/*
 * Fixed separator cell inflated from cell_section_separator.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.R;

public class SectionSeparator
    extends BaseTableCell
{
    public static SectionSeparator Create(LayoutInflater inflater, ViewGroup parent)
    {
        return new SectionSeparator(inflater.inflate(R.layout.cell_section_separator, parent, false));
    }

    public SectionSeparator(View itemView) {
        super(itemView);
    }

    /**
     * Nothing is bound, so every row using this cell looks the same whatever data it is given.
     */
    @Override
    public void populateWithData(Object data, LayoutInflater inflater)
    {
    }
}
