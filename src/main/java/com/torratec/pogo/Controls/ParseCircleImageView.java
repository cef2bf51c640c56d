/*
 * Image view built on WebImage that sets center-crop in every constructor and shows bitmaps as
 * CircleDrawable. Bitmaps, bitmap drawables and drawable resources all pass through
 * setImageDrawable, which wraps any plain BitmapDrawable in a CircleDrawable.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torratec.pogo.CustomDrawables.CircleDrawable;
import com.torratec.pogo.Utils.Utils;

public class ParseCircleImageView extends WebImage{
    Utils.Completion handler;

    public void setCompletion(Utils.Completion handler) {
        this.handler = handler;
    }

    public ParseCircleImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    public ParseCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public ParseCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Passes the bitmap to the superclass first, then installs a CircleDrawable of the same
        // bitmap so the circular version is the one left showing.
        setImageDrawable(new CircleDrawable(bm));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Drawables that are already CircleDrawable, or not bitmap-backed, pass through unchanged,
        // so a drawable is wrapped at most once.
        if (!(drawable instanceof CircleDrawable) && drawable instanceof BitmapDrawable)
            drawable = new CircleDrawable(((BitmapDrawable)drawable).getBitmap());

        super.setImageDrawable(drawable);

    }

    @Override
    public void setImageResource(int resId) {
        // Loads the resource with the current theme and routes it through setImageDrawable so
        // resource images are made circular too.
        setImageDrawable(getResources().getDrawable(resId, getContext().getTheme()));

    }
}
