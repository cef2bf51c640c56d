/*
 * FrameLayout that acts as an on/off button. A click flips its selected state and then forwards to
 * whatever listener was given to setOnClickListener. Unless adjustAlpha is false, an unselected
 * button is dimmed to 30% opacity. Touch events are always intercepted, so child views never take
 * the taps.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ToggleButton  extends FrameLayout {
    /**
     * Checked on every setSelected; clearing it leaves the alpha at whatever it last was.
     */
    public boolean adjustAlpha=true;

    public ToggleButton(Context context) {
        super(context);
        // Registered on the superclass because the overridden setOnClickListener only stores the
        // external listener. Toggling happens first, so that listener sees the new state.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(!isSelected());
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(!isSelected());
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }


    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(adjustAlpha ) {
            setAlpha(selected ? 1f : 0.3f);
        }
    }

    View.OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
