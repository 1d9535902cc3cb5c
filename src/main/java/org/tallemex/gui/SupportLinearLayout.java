/*
 * Forces a LinearLayout to a 0.71 width-to-height ratio by trimming one measured side. On
 * platforms older than Ice Cream Sandwich it also draws its content rotated by customRotate around
 * its centre.
 */
package org.tallemex.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class SupportLinearLayout extends LinearLayout {
    private static final double ASPECT_RATIO = 0.71;
    float customRotate = 0f;
    int xDelta = 0, yDelta = 0;

    public SupportLinearLayout(Context context) {
        super(context);
    }

    public SupportLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            canvas.save();
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG));
            // The draw filter smooths bitmaps and text turned by the rotation, and save/restore
            // keeps the rotation from carrying over to later drawing on the canvas.
            canvas.rotate(customRotate, getWidth() / 2, getHeight() / 2);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A zero height keeps the first measurement. Otherwise, a first measure of 710 by 1200 has
        // ratio 0.59, below 0.71, so h becomes round(710 / 0.71) = 1000 and yDelta is (1200 -
        // 1000) / 2 = 100. A 1000 by 1000 result instead gets w 710 and xDelta 145.
        int h = getMeasuredHeight(), w = getMeasuredWidth();
        // Shrink one dimension so the layout keeps the fixed aspect ratio
        if (h != 0) {
            double currentRatio = (double) w / h;
            if (currentRatio < ASPECT_RATIO) {
                h = (int) Math.round((double) w / ASPECT_RATIO);
            } else if (currentRatio > ASPECT_RATIO) {
                w = (int) Math.round((double) h * ASPECT_RATIO);
            }
            xDelta = (getMeasuredWidth() - w) / 2;
            yDelta = (getMeasuredHeight() - h) / 2;
            Log.d("BCGApp", "xdelta: " + xDelta + ", ydelta: " + yDelta);
            // Measuring again with EXACTLY specs fixes the trimmed size and lays the children out
            // within it.
            super.onMeasure(MeasureSpec.makeMeasureSpec(w,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
}
