/*
 * Draws a divider drawable beneath each visible RecyclerView child. The drawable comes either from
 * the theme's listDivider attribute or from a given drawable resource.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
       android.R.attr.listDivider
    };

    private Drawable mDivider;

    public DividerItemDecoration(Context context) {
        // Resolves listDivider against the context's theme. recycle must come after getDrawable
        // because the TypedArray cannot be read once it is returned.
        final TypedArray styleAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styleAttributes.getDrawable(0);
        styleAttributes.recycle();
    }

    public DividerItemDecoration(Context context, int resId){
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the parent's width inside its horizontal padding, regardless of each
        // child's own left and right edges.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for(int i=0; i < childCount; i++){
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a child with bottom 200, bottomMargin 8 and a 2px divider gives a band from
            // 208 to 210. onDraw paints beneath the item views, so a child overlapping that band
            // covers it.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }
}
