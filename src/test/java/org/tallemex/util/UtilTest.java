/*
 * Tests Geom and the drawing helpers under Robolectric's native graphics, so bitmaps hold real
 * pixels. The cases cover where a segment crosses a circle, whether a point lies in a polygon,
 * cropping a bitmap and tiling text.
 */
package org.tallemex.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.tallemex.AppTestBase;

/** The geometry and drawing helpers that no screen uses yet. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest extends AppTestBase {

	@Test
	public void aLevelSegmentThroughACircleCrossesItTwice() {
		Set<Double> crossings = new TreeSet<Double>();
		Geom.simpleCircleLineIntersections(crossings, 0, -20, 0, 20, 0, 10);
		// The crossings fit fractions along a 40-unit segment centred on a radius-10 circle: (20 -
		// 10) / 40 = 0.25 and (20 + 10) / 40 = 0.75.
		assertEquals(new TreeSet<Double>(Arrays.asList(0.25, 0.75)), crossings);
	}

	@Test
	public void aPointInAPolygonAKilometreAcrossIsInside() {
		// 1e-7 degrees, about 1 km each way near London
		int[] lon = { -1250000, -1150000, -1250000 }, lat = { 515000000, 515100000, 515100000 };
		// At latitude 515050000 the triangle spans longitude -1250000 to -1200000, halfway along
		// its slanted side, so -1230000 is inside and -1170000 is not.
		assertTrue(Geom.polygonContainsPoint(-1230000, 515050000, lon, lat));
		assertFalse(Geom.polygonContainsPoint(-1170000, 515050000, lon, lat));
	}

	@Test
	public void aCropTakesTheRectangle() {
		Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		image.setPixel(2, 3, Color.RED);
		Bitmap crop = ImageMutation.cropBitmap(image, new Rect(2, 3, 6, 8));
		// Rect(2, 3, 6, 8) gives 6 - 2 = 4 by 8 - 3 = 5, and pixel (2, 3) becomes (0, 0).
		assertEquals(4, crop.getWidth());
		assertEquals(5, crop.getHeight());
		assertEquals(Color.RED, crop.getPixel(0, 0));
	}

	@Test
	public void textWithoutDescendersIsTiledRowByRow() {
		int[] drawn = { 0 };
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Failing past 1000 calls turns an endless tiling loop into a test failure rather
				// than a hang.
				assertTrue(++drawn[0] < 1000);
			}
		};
		new TextDrawable("HI", null, null).draw(canvas);
		assertTrue(drawn[0] > 0);
	}
}
