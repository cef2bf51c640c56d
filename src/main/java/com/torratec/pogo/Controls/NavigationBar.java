/*
 * Navigation bar that exposes its left and right menu buttons and its title label as public fields
 * once inflation finishes.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratec.pogo.R;

public class NavigationBar extends LinearLayout {
    public MenuButton btnLeft;
    public MenuButton btnRight;
    public TextView lblTitle;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Looked up in onFinishInflate because XML children exist only after inflation; the fields
        // stay null until then.
        btnLeft = (MenuButton) findViewById(R.id.btnNavLeft);
        btnRight = (MenuButton) findViewById(R.id.btnNavRight);
        lblTitle = (TextView) findViewById(R.id.lblNavTitle);
    }
}
