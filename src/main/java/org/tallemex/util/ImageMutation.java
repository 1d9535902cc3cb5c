package org.tallemex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

/**
 * The type Image mutation.
 */
public class ImageMutation {

    /**
     * Rotate image bitmap.
     *
     * @param image the image
     * @param angle the angle
     * @return the bitmap
     */
    public static Bitmap rotateImage(Bitmap image, int angle) {
        Matrix m = new Matrix();
        // The rotation is about the image center. createBitmap sizes the output to fit the rotated
        // bounds.
        m.postRotate(angle, image.getWidth() / 2, image.getHeight() / 2);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, false);
    }

    /**
     * Resize image bitmap.
     *
     * @param image  the image
     * @param scaleX the horizontal scale factor
     * @param scaleY the vertical scale factor
     * @return the bitmap
     */
    public static Bitmap resizeImage(Bitmap image, float scaleX, float scaleY) {
        Matrix m = new Matrix();
        // scaleX and scaleY are scale factors, not pixel sizes. For example, 0.5 halves that side.
        m.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, false);
    }

    /**
     * Color image bitmap.
     *
     * @param image    the image
     * @param newColor the new color
     * @return the bitmap
     */
    public static Bitmap colorImage(Bitmap image, int newColor) {
        Bitmap coloredBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Paint paint = new Paint();
        Canvas c = new Canvas(coloredBitmap);
        // MULTIPLY tints the opaque pixels while keeping the source alpha. The new bitmap uses the
        // source config.
        paint.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.MULTIPLY));
        c.drawBitmap(image, 0, 0, paint);
        return coloredBitmap;
    }

    /**
     * Add image vertical bitmap.
     *
     * @param firstImage   the first image
     * @param secondImage  the second image
     * @param firstYAxis   the first y axis
     * @param secondYAxis  the second y axis
     * @param finalYTarget the final y target
     * @return the bitmap
     */
    public static Bitmap addImageVertical(Bitmap firstImage, Bitmap secondImage, int firstYAxis, int secondYAxis, int finalYTarget) {
        // The width is the wider of the two images and the height is finalYTarget. The second
        // image is drawn over the first, and anything outside the canvas is clipped.
        Bitmap mergedBitamp = Bitmap.createBitmap((firstImage.getWidth() >= secondImage.getWidth()) ? firstImage.getWidth() : secondImage.getWidth(), finalYTarget, firstImage.getConfig());
        Matrix firstMatrix = new Matrix();
        Matrix secMatrix = new Matrix();
        firstMatrix.postTranslate(0, firstYAxis);
        secMatrix.postTranslate(0, secondYAxis);
        Canvas c = new Canvas(mergedBitamp);
        c.drawBitmap(firstImage, firstMatrix, null);
        c.drawBitmap(secondImage, secMatrix, null);
        return mergedBitamp;
    }

    /**
     * Add image horizontal bitmap.
     *
     * @param firstImage   the first image
     * @param secondImage  the second image
     * @param firstXAxis   the first x axis
     * @param secondXAxis  the second x axis
     * @param finalXTarget the final x target
     * @return the bitmap
     */
    public static Bitmap addImageHorizontal(Bitmap firstImage, Bitmap secondImage, int firstXAxis, int secondXAxis, int finalXTarget) {
        // The height is the taller of the two images and the width is finalXTarget. The second
        // image is drawn over the first.
        Bitmap mergedBitamp = Bitmap.createBitmap(finalXTarget, (firstImage.getHeight() >= secondImage.getHeight()) ? firstImage.getHeight() : secondImage.getHeight(), firstImage.getConfig());
        Matrix firstMatrix = new Matrix();
        Matrix secMatrix = new Matrix();
        firstMatrix.postTranslate(firstXAxis, 0);
        secMatrix.postTranslate(secondXAxis, 0);
        Canvas c = new Canvas(mergedBitamp);
        c.drawBitmap(firstImage, firstMatrix, null);
        c.drawBitmap(secondImage, secMatrix, null);
        return mergedBitamp;
    }

    /**
     * Crop bitmap bitmap.
     *
     * @param image    the image
     * @param cropArea the crop area
     * @return the bitmap
     */
    public static Bitmap cropBitmap(Bitmap image, Rect cropArea){
        return Bitmap.createBitmap(image, cropArea.left, cropArea.top, cropArea.width(), cropArea.height());
    }
}
