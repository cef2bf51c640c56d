/*
 * Shows a full-screen dialog that steps through a list of fragments in a ViewPager, one page at a
 * time. Callers register pages with addPage before the dialog is shown, and onCreateView binds the
 * pager to that list. next, back and onResume each look up the page at pageIndex, run its optional
 * handler, then call the doPageSetup hook. pageIndex and layoutId survive recreation through the
 * saved state bundle, but the page list does not. Walking past the last page, or tapping the left
 * Skip button, dismisses the dialog.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentPagerDialog extends FullscreenDialog {

    ViewPager pager;
    PagerAdapter pageAdapter;
    NavigationBar navBar;
    Button btnAction;
    /**
     * Position of the current page within pages; next and back move it, and it is saved across
     * recreation.
     */
    int pageIndex = 0;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public interface PageHandler {
        void setup();
    }

    /**
     * The order of addition here is the pager order, because the adapter reads this list directly.
     */
    List<Fragment> pages = new ArrayList<>();
    /**
     * Handlers are keyed by the fragment instance given to addPage, so only pages added with a
     * non-null handler get a setup call.
     */
    private Map<Fragment, PageHandler> pageHandlers = new HashMap<>();

    public void addPage(Fragment page, PageHandler handler) {
        pages.add(page);
        if (handler != null) pageHandlers.put(page, handler);
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Read back from saved state in onCreateView, so a layout chosen with setLayoutId is kept once
     * the state has been saved.
     */
    int layoutId = R.layout.dialog_view_pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt("pageIndex");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no page at pageIndex (pages are not kept when the system recreates the dialog),
        // the dialog closes. The current page's handler runs again on every resume.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            dismiss();
            return;
        }
        final Fragment page = pages.get(pageIndex);
        if (pageHandlers.get(page) != null) pageHandlers.get(page).setup();
        doPageSetup();
    }

    /**
     * Runs after the page handler each time a page becomes current, from onResume, next and back.
     */
    void doPageSetup() {
        // override this to init
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved value overrides whatever setLayoutId set on this new instance.
        if (savedInstanceState != null) layoutId = savedInstanceState.getInt("layoutId");
        View view = inflater.inflate(layoutId, container, false);
        navBar = (NavigationBar) view.findViewById(R.id.navBar);
        navBar.lblTitle.setText("");
        navBar.btnLeft.setText("Skip");
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The right button starts hidden; when shown, it advances to the next page rather than
        // dismissing, even though it shares the Skip label.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnRight.setText("Skip");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        btnAction = (Button) view.findViewById(R.id.btnAction);

        pager = (ViewPager) view.findViewById(R.id.pager);
        // The pager asks getItem only for positions below getCount, so position always indexes
        // into pages.
        pageAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }
        };

        pager.setAdapter(pageAdapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both keys are written here and read back separately: pageIndex in onCreate, layoutId in
        // onCreateView.
        outState.putInt("pageIndex", pageIndex);
        outState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Example with three pages: from index 2, pageIndex becomes 3, which is not below the size of
     * 3, so the dialog dismisses instead of paging.
     */
    void next() {
        pageIndex++;
        if (pageIndex < pages.size()) {
            pager.setCurrentItem(pageIndex);
            final Fragment page = pages.get(pageIndex);
            if (pageHandlers.get(page) != null) pageHandlers.get(page).setup();
            doPageSetup();
        } else {
            dismiss();
        }
    }

    /**
     * Stepping back from the first page clamps pageIndex to 0 without moving the pager or running
     * setup again.
     */
    void back() {
        pageIndex--;
        if (pageIndex >= 0) {
            pager.setCurrentItem(pageIndex);
            final Fragment page = pages.get(pageIndex);
            if (pageHandlers.get(page) != null) pageHandlers.get(page).setup();
            doPageSetup();
        } else {
            pageIndex = 0;
        }
    }
}
