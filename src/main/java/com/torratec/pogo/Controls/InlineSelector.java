/*
 * Horizontal row of toggle buttons, one per option, joined by a shared SelectionGroup that holds
 * their selection state and notifies a listener when it changes. Each addOption call inflates an
 * item, labels it, adds it to this layout and registers it with the group.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratec.pogo.R;

public class InlineSelector extends LinearLayout {
    SelectionGroup group = new SelectionGroup(false, false);
    public void setSelectionChangedListener(SelectionGroup.SelectionChangedListener listener) {
        group.setOnSelectionListener(listener);
    }
    public InlineSelector(Context context) {
        super(context);
    }

    public InlineSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InlineSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SelectionGroup getSelectionGroup() {
        return group;
    }

    public ToggleButton addOption(String text, boolean isSelected) {
        // Inflated with attachToRoot false so the call returns the button itself rather than this
        // layout; addView attaches it afterwards.
        ToggleButton tb = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.inline_selection_item, this, false);
        TextView lblTitle = (TextView) tb.findViewById(R.id.lblTitle);
        lblTitle.setText(text);
        addView(tb);
        tb.setSelected(isSelected);
        group.add(tb);
        return tb;
    }

}
