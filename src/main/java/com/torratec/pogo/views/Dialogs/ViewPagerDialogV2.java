/*
 * Shows one registered page view at a time inside a bare FrameLayout root, sliding between pages
 * with four loaded animations. addPage records each page and its optional setup callback, and the
 * first id added becomes current unless a saved id was restored first. onStart shows the current
 * page. gotoPage and backtoPage then switch forward or backward through pageTransition, which
 * needs the root view to exist. The current id is saved with the instance state.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

import java.util.HashMap;
import java.util.Map;

public class ViewPagerDialogV2 extends FullscreenDialog {

    /**
     * Runs each time its page becomes the shown page, with the page id and view, before the enter
     * animation starts.
     */
    public interface PageSetup {
        void setupPage(String pageId, View pageView);
    }

    Map<String, View> pages = new HashMap<>();
    Map<String, PageSetup> setupMap = new HashMap<>();
    Animation animIn;
    Animation animOut;

    Animation animInLeft;
    Animation animOutRight;

    // state
    String currentPageId;
    View currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animIn = AnimationUtils.loadAnimation(getContext(), R.anim.enter_right);
        animOut = AnimationUtils.loadAnimation(getContext(), R.anim.exit_left);
        animInLeft = AnimationUtils.loadAnimation(getContext(), R.anim.enter_left);
        animOutRight = AnimationUtils.loadAnimation(getContext(), R.anim.exit_right);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getContext());
        if (savedInstanceState != null) {
            currentPageId = savedInstanceState.getString("pageId");
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!TextUtils.isEmpty(currentPageId)) {
            gotoPage(currentPageId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pageId", currentPageId);
    }

    void addPage(String id, View view, PageSetup pageSetup) {
        pages.put(id, view);
        setupMap.put(id, pageSetup);
        // A restored id from onCreateView is kept, so adding pages does not pull the dialog back
        // to the first one.
        if (TextUtils.isEmpty(currentPageId)) {
            currentPageId = id;
        }
    }

    View gotoPage(String pageId) {
        return pageTransition(pageId, animIn, animOut);
    }

    View backtoPage(String pageId) {
        return pageTransition(pageId, animInLeft, animOutRight);
    }

    View pageTransition(String pageId, Animation animInSet, Animation animOutSet) {
        currentPageId = pageId;
        View pendigPage = pages.get(pageId);
        // Re-selecting the shown page returns at once, without animations and without running its
        // setup callback.
        if (currentPage == pendigPage) {
            return currentPage;
        }
        if (currentPage != null) {
            // Clearing first lets the shared Animation restart even if it is still running from an
            // earlier switch.
            currentPage.clearAnimation();
            currentPage.startAnimation(animOutSet);
        }

        View lastPage = currentPage;
        // The very first page appears without an enter animation.
        boolean isFirst = currentPage == null;
        currentPage = pendigPage;
        // Only a view without a parent is attached, so the same page is never added to the root
        // twice.
        if (currentPage.getParent() == null) {
            ((ViewGroup) getView()).addView(currentPage);
        }

        if (setupMap.get(pageId) != null) {
            setupMap.get(pageId).setupPage(pageId, currentPage);
        }

        if (!isFirst) {
            currentPage.clearAnimation();
            currentPage.startAnimation(animInSet);
        }

        if (lastPage != null && lastPage.getParent() != null) {
            ((ViewGroup) lastPage.getParent()).removeView(lastPage);
        }

        return currentPage;
    }
}
