package com.torratec.pogo.Controls;

import android.view.View;
import android.widget.TabHost;

import com.torratec.pogo.Utils.Utils;

/**
 * Slides the outgoing tab view out and the incoming one in, choosing the direction by comparing
 * tab indexes, then forwards the change to the optional listener.
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {
    private static final int ANIMATION_TIME = 240;
    private TabHost tabHost;
    private View currentView;
    private View previousView;
    /**
     * Starts at 0 whatever tab the host shows at construction, so the first change to any tab
     * above index 0 animates as a move right.
     */
    private int currentTab;
    TabHost.OnTabChangeListener listener;

    public AnimatedTabHostListener(TabHost tabHost, TabHost.OnTabChangeListener listener) {
        this.tabHost = tabHost;
        previousView = tabHost.getCurrentView();
        this.listener = listener;
    }

    public void onTabChanged(String tabId) {
        currentView = tabHost.getCurrentView();     //Once we know what the new tab id is, we can use TabHost's getCurrentView() to get the new tab view.
        if (tabHost.getCurrentTab() > currentTab) { //If we are going right in our tabs...
            //Now we can set the animations on the two views we have. To go to the right, we move the old view
            //offscreen to the left, and the new view is animated in from the right. This code is reversed below
            //to go back to the left.
            previousView.setAnimation(Utils.outToLeftAnimation(ANIMATION_TIME));
            currentView.setAnimation(Utils.inFromRightAnimation(ANIMATION_TIME));
        } else {

            previousView.setAnimation(Utils.outToRightAnimation(ANIMATION_TIME));
            currentView.setAnimation(Utils.inFromLeftAnimation(ANIMATION_TIME));
        }

        // Remember the new view and index so the next change animates from this tab.
        previousView = currentView;
        currentTab = tabHost.getCurrentTab();
        if(listener != null)
            listener.onTabChanged(tabId);
    }
}
