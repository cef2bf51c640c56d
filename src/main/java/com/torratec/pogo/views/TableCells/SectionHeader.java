/*
 * Header cell whose lblTitle shows the bound data when it is a String; any other value, including
 * null, gives an empty title. The caller supplies the layout id, and that layout must contain a
 * lblTitle view.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.R;

public class SectionHeader
    extends BaseTableCell
{
    TextView lblTitle;

    public static SectionHeader Create(LayoutInflater inflater, ViewGroup parent, int layoutId)
    {
        return new SectionHeader(inflater.inflate(layoutId, parent, false));
    }

    public SectionHeader(View itemView) {
        super(itemView);

        lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater)
    {
        String title = "";
        if (data instanceof String)
            title = (String)data;

        lblTitle.setText(title);
    }
}
