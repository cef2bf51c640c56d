/*
 * Scroll view that forwards each scroll position change to one optional listener, passing itself
 * with the new and old horizontal and vertical offsets.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    public static abstract class ScrollViewListener {
        public abstract void onScrollChanged(ObservableScrollView sender,
                                              int l, int t, int oldl, int oldt);
    }
    ScrollViewListener scrollViewListener = null;


    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }


    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Superclass handling runs before the listener is told.
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
