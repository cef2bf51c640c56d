/*
 * A LinearLayout holding a row of connection circles, with the add button from XML always kept as
 * the last child. Each circle is sized as a square matching the add button's layout height and
 * gets horizontal margins of spacing dp.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.parse.ParseObject;
import com.torratec.pogo.R;

public class ConnectionListLayout extends LinearLayout {
    int connectionHeight = 20;
    /**
     * Measured in dp and converted to pixels for each new circle.
     */
    public int spacing = 3;
    public View btnAdd;
    public ConnectionListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Requires a child with id btnAdd, because addConnection reads its layout height.
        btnAdd = findViewById(R.id.btnAdd);
    }

    public void addConnection(ParseObject data) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (inflater == null)
            return;

        //Keep removing and re-adding as necessary
        removeView(btnAdd);

        ConnectionImageView img = (ConnectionImageView)inflater.inflate(R.layout.view_connection_circle, this, false);
        img.setData(data);
        // For example, an add button 40 px tall gives each circle a 40 by 40 px size.
        int h = btnAdd.getLayoutParams().height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(h, h);
        // For example, 3 dp on a screen with density 2.0 gives 6 px of margin on each side.
        int spacePixels =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, getResources().getDisplayMetrics());
        params.setMargins(spacePixels, 0, spacePixels, 0);
        img.setLayoutParams(params);
        addView(img);

        // Removing the button before the new circle and re-adding it after keeps it as the last
        // child.
        addView(btnAdd);
    }

    /**
     * removeAllViews drops every circle, and the add button is then put back alone.
     */
    public void removeAllConnections() {
        removeView(btnAdd);
        removeAllViews();
        addView(btnAdd);
    }
}
