/*
 * Draws a circular progress ring centred in its bounds: a semi-transparent full circle as the
 * track, with a white arc over it. setProgress turns a value between 0 and maxValue into a sweep
 * angle, and draw paints that angle.
 */
package org.tallemex.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.tallemex.BCGApp;
import org.bikenatureguide.R;

public class CycleToFreeProgressDrawable extends Drawable {

    private Paint paint;
    private RectF rectF;
    private int progress;
    private int maxValue;
    private int radius;
    private Context context;

    public CycleToFreeProgressDrawable(Context context, int radius, int maxValue) {
        this.context = context;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        this.radius = radius;
        this.maxValue = maxValue;

        // A square of side 2*radius at the origin; draw shifts the canvas so this square is
        // centred in the drawable's bounds.
        rectF = new RectF(0, 0, radius * 2, radius * 2);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        canvas.translate(getBounds().centerX() - radius, getBounds().centerY() - radius);

        paint.setColor(context.getResources().getColor(R.color.white_semi_transparent));
        paint.setStrokeWidth(BCGApp.dpToPixel(context,8));
        canvas.drawArc(rectF, 0, 360, false, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(BCGApp.dpToPixel(context, 8));
        // A start angle of -90 degrees puts the arc's start at the top, and it sweeps clockwise by
        // the stored angle.
        canvas.drawArc(rectF, -90, this.progress, false, paint);

        canvas.restore();
    }

    public void setProgress(int progress) {
        // Stored as degrees: with maxValue 10, progress 3 gives 0.3 * 360 = 108.
        this.progress = (int) ((((float) (progress) / maxValue)) * 360);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
