/*
 * Activity base that pages through prepared views in a ViewPager, one view per PageData entry. The
 * adapter attaches each page's own view instead of creating views. gotoItem drives navigation,
 * calling the leaving page's onExit and the entering page's onEnter delegate. The current index is
 * saved across recreation, and back steps to the previous page until the first, where checkFinish
 * is consulted.
 */
package com.torratec.pogo.Controls;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PagerActivity extends BaseActivity {
    protected ViewPager pager;

    protected List<Utils.PageData> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position).view);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page view can still belong to a container from an earlier instantiation, and a
                // view may have only one parent, so it is detached before being added.
                if (pages.get(position).view.getParent() != null)
                    ((ViewGroup) pages.get(position).view.getParent()).removeView(pages.get(position).view);
                container.addView(pages.get(position).view);
                return pages.get(position).view;
            }


            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the view itself, so identity is the match.
                return view == o;
            }
        });
        // Restores the saved index or starts at 0; on a fresh pager at 0 no onExit runs, only page
        // 0's onEnter.
        gotoItem(savedInstanceState!=null?savedInstanceState.getInt("currentItem"): 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentItem", pager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            checkFinish();
        } else {
            back();
        }
    }

    /**
     * Empty, so back on the first page does nothing unless a subclass overrides this.
     */
    protected void checkFinish() {

    }


    public void next() {
        gotoItem(pager.getCurrentItem() + 1);

    }

    public void back() {
        gotoItem(pager.getCurrentItem() - 1);
    }

    public void gotoItem(int index) {
        int currentItem = pager.getCurrentItem();
        // onExit runs before the range check; an index outside 0 to count-1 then returns without
        // changing page or calling onEnter. Example: next() on page 2 of 3 asks for 3, page 2 gets
        // onExit and stays shown.
        if (currentItem!= index && pages.get(currentItem).delegate != null) {
            pages.get(currentItem).delegate.onExit();
        }
        if (index < 0 || index >= pager.getAdapter().getCount())
            return;
        if (pages.get(index).delegate != null)
            pages.get(index).delegate.onEnter();
        pager.setCurrentItem(index);
    }
}
