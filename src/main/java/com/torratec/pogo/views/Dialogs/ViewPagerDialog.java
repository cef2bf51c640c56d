/*
 * Full-screen dialog that pages through a caller-supplied list of views in a ViewPager, where each
 * page may have a PageHandler whose setup runs when that page becomes current. Pages and handlers
 * are added with addPage before the view is created, because the adapter reads the shared pages
 * list directly and this class never notifies it of changes. pageIndex tracks the current page
 * through swipes, next, back and the navigation bar, and it is saved along with layoutId in the
 * instance state. doPageSetup is an empty hook that runs after each page's setup.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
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

public class ViewPagerDialog extends FullscreenDialog {
    NavigationBar navBar;
    ViewPager pager;

    Button btnAction;

    int pageIndex = 0;

    List<View> pages = new ArrayList<>();
    /**
     * Handlers are keyed by page view; pages added with a null handler have no entry here.
     */
    private Map<View, PageHandler> pageHandlers = new HashMap<>();

    PagerAdapter adapter;

    public int getPageIndex() {
        return pageIndex;
    }
    public void setPageIndex(int index) {
        pageIndex = index;
    }

    public void addPage(View view, PageHandler handler) {
        pages.add(view);
        if (handler != null)
            this.pageHandlers.put(view, handler);
    }

    /**
     * The layout inflated by onCreateView; it is saved and restored with the instance state.
     */
    int layoutId = R.layout.dialog_view_pager;
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);

        // Only the index is restored after recreation; the pages list is not saved, so it holds
        // only pages that are added again.
        if(savedInstanceState != null) {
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
        // Runs the current page's handler only when the index is in range, which also covers an
        // empty pages list (0 < 0 is false); doPageSetup runs regardless.
        if (pageIndex < pages.size()) {
            View view = pages.get(pageIndex);
            if (pageHandlers.get(view)!=null)
                pageHandlers.get(view).setup(view);
        }

        doPageSetup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the layout saved in onSaveInstanceState, overriding any value set through
            // setLayoutId.
            layoutId = savedInstanceState.getInt("layoutId");
        }
        View view = inflater.inflate(layoutId, container, false);

        navBar = (NavigationBar)view.findViewById(R.id.navBar);
        {
            navBar.lblTitle.setText("");
            // The left "Skip" closes the whole dialog, while the right "Skip" starts hidden and
            // advances one page through next.
            navBar.btnLeft.setText("Skip");
            navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            navBar.btnRight.setVisibility(View.INVISIBLE);
            navBar.btnRight.setText("Skip");
            navBar.btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        btnAction = (Button)view.findViewById(R.id.btnAction);

        pager = (ViewPager)view.findViewById(R.id.pager);
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Each page view is its own key, because instantiateItem returns the view itself.
                return arg0 == arg1;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaches the page view at this position from the pager.
                container.removeView(pages.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page view can only have one parent, so detach it before adding.
                if (pages.get(position).getParent() != null) {
                    ((ViewGroup)pages.get(position).getParent()).removeView(pages.get(position));
                }

                container.addView(pages.get(position));
                return pages.get(position);
            }
        };

        pager.setAdapter(adapter);
        // Jumps to the restored page without animation.
        pager.setCurrentItem(pageIndex, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // next and back update pageIndex and run setup before calling setCurrentItem, so
                // the resulting callback returns here and setup doesn't run twice.
                if (position == pageIndex)
                    return;
                pageIndex = position;

                View page = pages.get(pageIndex);
                if (pageHandlers.get(page) != null)
                    pageHandlers.get(page).setup(page);

                doPageSetup();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate and onCreateView can restore the page and layout after
        // recreation.
        outState.putInt("pageIndex", pageIndex);
        outState.putInt("layoutId", layoutId);

        super.onSaveInstanceState(outState);
    }

    void doPageSetup() {}

    void next() {
        // With 3 pages and index 2, next makes the index 3, which is not below 3, so the dialog is
        // dismissed.
        pageIndex++;
        if (pageIndex < pages.size()) {
            pager.setCurrentItem(pageIndex);

            View view = pages.get(pageIndex);
            if (pageHandlers.get(view) != null)
                pageHandlers.get(view).setup(view);

            doPageSetup();
        }
        else {
            dismiss();
        }
    }
    void back() {
        // At index 0, back makes the index -1, which is reset to 0; the first page stays and its
        // setup does not run.
        pageIndex--;
        if (pageIndex >= 0)
        {
            pager.setCurrentItem(pageIndex);

            View view = pages.get(pageIndex);
            if (pageHandlers.get(view) != null)
                pageHandlers.get(view).setup(view);

            doPageSetup();
        }
        else {
            pageIndex = 0;
        }
    }

    /**
     * Callback whose setup receives the page view each time that page becomes current.
     */
    public interface PageHandler {
        void setup(View view);
    }
}
