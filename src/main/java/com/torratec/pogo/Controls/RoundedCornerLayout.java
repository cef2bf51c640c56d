/*
 * Frame layout that clips its children to a rounded rectangle the size of the canvas. The radius
 * comes from the first styleable attribute or defaults to 4dp. The view renders on a software
 * layer so the path clip in dispatchDraw applies.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.torratec.pogo.R;

public class RoundedCornerLayout extends FrameLayout {

    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext()
                .obtainStyledAttributes(attrs, R.styleable.RoundedCornerLayout);

        // Index 0 of the RoundedCornerLayout styleable; the fallback converts 4 dip to pixels
        // using the display density.
        cornerRadius = typedArray.getDimension(
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));

        typedArray.recycle();

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        int save = canvas.save();
        Path path = new Path();

        path.addRoundRect(
                new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW);

        // REPLACE discards any clip already on the canvas, and the second call intersects with the
        // same path, leaving exactly the rounded rectangle.
        canvas.clipPath(path, Region.Op.REPLACE);
        canvas.clipPath(path);

        super.dispatchDraw(canvas);
        // Restores the saved clip so drawing on this canvas after the children is not clipped.
        canvas.restoreToCount(save);
    }
}
