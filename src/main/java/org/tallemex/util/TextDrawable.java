/*
 * Fills the whole canvas with a repeated text pattern: an optional background paint covers
 * everything first, then the text is drawn in rows stepped by its measured height plus vertical
 * spacing, with alternate rows shifted left by half a horizontal step so the rows stagger like
 * bricks.
 */
package org.tallemex.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private String text;
    private Paint backgroundPaint;
    private Paint textPaint;

    private int spacingHorizontal;
    private int spacingVertical;
    private int alpha;
    private ColorFilter cf;

    public TextDrawable(String text, Paint backgroundPaint, Paint textPaint) {
        this.text = text;
        this.backgroundPaint = backgroundPaint;
        this.textPaint = textPaint;
        // A null text paint becomes a default Paint so draw can measure and draw the text without
        // null checks.
        if (this.textPaint == null) {
            this.textPaint = new Paint();
        }
    }

    public void setTextSpacing(int horizontalPixels, int verticalPixels) {
        this.spacingHorizontal = horizontalPixels;
        this.spacingVertical = verticalPixels;
    }

    @Override
    public void draw(Canvas canvas) {
        if (backgroundPaint != null) {
            canvas.drawPaint(backgroundPaint);
        }

        boolean zigZag = false;
        Rect bounds = new Rect();
        // Measured once per draw; bounds.right serves as the column width when stepping across.
        textPaint.getTextBounds(text.toCharArray(), 0, text.length(), bounds);

        // The row step is the text height plus spacingVertical.
        for (int y = 0; y < canvas.getHeight(); y = y + bounds.height() + spacingVertical) {
            int x = 0;
            if (zigZag) {
                zigZag = false;
            } else {
                // Example: bounds.right 40 and spacingHorizontal 10 give a step of 50, so this row
                // starts at x = -25 and the next row at 0.
                x = -(bounds.right + spacingHorizontal) / 2;
                zigZag = true;
            }

            for (; x < canvas.getWidth(); x = x + bounds.right + spacingHorizontal) {
                canvas.drawText(text, x, y, textPaint);
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.cf = cf;
    }
}
