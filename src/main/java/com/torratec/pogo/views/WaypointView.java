/*
 * A frame view that inflates view_waypoint into itself from each constructor and exposes the icon,
 * title and date views as public fields for callers to fill.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torratec.pogo.R;

public class WaypointView extends FrameLayout {

    public ConnectionIcon icon;
    public TextView title, date;

    public WaypointView(Context context) {
        super(context);
        inflateLayout();
    }

    public WaypointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public WaypointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * Called from every constructor, so the three fields are set as soon as construction finishes.
     */
    void inflateLayout() {
        inflate(getContext(), R.layout.view_waypoint, this);
        icon = (ConnectionIcon) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.lblTitle);
        date = (TextView) findViewById(R.id.lblDate);
    }
}
