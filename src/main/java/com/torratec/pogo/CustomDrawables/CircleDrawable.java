/*
 * Sets the shader once in the constructor, and each change of bounds only resets the shader's
 * local matrix so the bitmap covers the new bounds. draw then fills a circle with that shader, so
 * the circle shows whatever part of the scaled, centred bitmap lies under it. A null bitmap leaves
 * the paint without a shader, which is why onBoundsChange and draw both return early for it.
 */
package com.torratec.pogo.CustomDrawables;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to the largest circle centred in the bounds. The bitmap is scaled to
 * cover the bounds, keeping its aspect ratio. A null bitmap draws nothing.
 */
public class CircleDrawable extends Drawable {
    Bitmap bitmap;
    Paint paint;

    public CircleDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (bitmap != null) {
            // The shader is only set here, so onBoundsChange depends on the null check before it
            // to avoid calling getShader on a paint without one.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (bitmap == null || bounds.isEmpty()) return;

        // Taking the larger ratio makes the bitmap cover the bounds. For example, a 200x100 bitmap
        // in 100x100 bounds gives max(0.5, 1) = 1. It then spans 200x100, and the translation of
        // (100 - 200) / 2 = -50 centres it horizontally.
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        Rect bounds = getBounds();
        // The radius is half the shorter side, so 100x60 bounds give a circle of radius 30 about
        // the centre.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports that there is no intrinsic size when there is no bitmap.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The area outside the circle is left transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
