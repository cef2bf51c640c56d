/*
 * LinearLayout that displays ToggleButtons and registers each one with an internal SelectionGroup.
 * insertFront, add and clear keep the child views and the group's elements in step. When inflated
 * from XML, the group's multiSelect and allowEmptySelection flags come from attributes. When built
 * in code, it is single-select with empty selection allowed.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torratec.pogo.R;

public class SelectionGroupLayout extends LinearLayout {
    public SelectionGroupLayout(Context context) {
        super(context);
        selectionGroup = new SelectionGroup(false,true);
    }

    public SelectionGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context,attrs);
    }

    public SelectionGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context,attrs);
    }

    void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonLayout);
        final int N = typedArray.getIndexCount();
        boolean multiSelect = false;
        boolean allowEmptySelection = true;
        for (int i = 0; i < N; ++i) {

            int attr = typedArray.getIndex(i);
            // The case labels are positions within the ButtonLayout styleable as returned by
            // getIndex, so they depend on the order of that styleable's attributes.
            switch (attr) {
                case 0: // allowEmptySelection
                    allowEmptySelection= typedArray.getBoolean(attr, allowEmptySelection);
                    break;
                case 1: // multiSelect
                    multiSelect= typedArray.getBoolean(attr, multiSelect);
                    break;

                default:
                    break;
            }
        }
        typedArray.recycle();
        // The group is created only after both flags are read; any attribute not present keeps the
        // local default.
        selectionGroup = new SelectionGroup(multiSelect,allowEmptySelection);

    }


    SelectionGroup selectionGroup;

    /**
     * Index 0 puts the button first on screen, but the group appends it last.
     * getFirstSelectedIndex and setElementSelected therefore count in insertion order, not display
     * order.
     */
    public void insertFront(ToggleButton view) {
        addView(view,0);
        selectionGroup.add(view);
    }

    public void add(ToggleButton view) {
        addView(view);
        selectionGroup.add(view);
    }

    public void clear() {
        removeAllViews();
        selectionGroup.clear();
    }
}
