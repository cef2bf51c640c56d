/*
 * Button variant with a light menu layout that shows either text or an icon: each setter clears
 * the other before delegating to ButtonLayout.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.torratec.pogo.R;

public class MenuButton extends ButtonLayout {
    public MenuButton(Context context) {
        super(context);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(String text) {
        // Icon 0 is set before the text so an earlier icon does not stay alongside it.
        super.setIcon(0);
        super.setText(text);
    }

    @Override
    public void setIcon(int icon) {
        super.setText("");
        super.setIcon(icon);
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.view_menu_button_light;
    }
}
