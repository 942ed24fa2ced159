/*
 * Renders text into bitmaps with ADStringRenderer and reads the pixels back. The checks cover
 * bitmap size, horizontal alignment, wrapping under a line cap with vertical centring, and the
 * null result for missing text or a zero-sized box. Any pixel with non-zero alpha counts as ink.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics, so that the rendered text's pixels can be read
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ADStringRendererTest extends EngineHost {

	/**
	 * Fills in fixed colour and styling arguments, so that only the text, size, alignment and line
	 * cap change between calls.
	 */
	private static Bitmap render(String text, int width, int height, int alignment, int lines) {
		return ADStringRenderer.renderString(text, width, height, "Helvetica-Bold", 20, alignment,
				255, 255, 255, 255, 1, 1, 0, 0, 0, 255, lines, 100);
	}

	// Which third of the bitmap (0 left, 1 centre, 2 right) holds the most drawn pixels
	private static int inkThird(Bitmap bitmap) {
		// Each inked pixel counts toward the third its column falls in, since x * 3 / width gives
		// 0, 1 or 2. For a width of 300, x = 299 gives 897 / 300 = 2, and the min keeps the index
		// at 2 or below.
		int[] ink = new int[3];
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					ink[Math.min(2, x * 3 / bitmap.getWidth())]++;
				}
			}
		}
		// Ties go to the leftmost of the tied thirds.
		return ink[0] >= ink[1] && ink[0] >= ink[2] ? 0 : (ink[1] >= ink[2] ? 1 : 2);
	}

	@Test
	public void rendersOneLineAtEachAlignment() {
		// Ordinals 0, 1 and 2 must put the ink in the left, centre and right third, so the enum's
		// order is part of what is tested.
		for (ADStringRenderer.ADStringRendererAlignment alignment : ADStringRenderer.ADStringRendererAlignment.values()) {
			Bitmap bitmap = ADStringRenderer.renderString("Asso", 300, 40, "Helvetica", 20, alignment.ordinal(),
					255, 0, 0, 255, 0, 0, 0, 0, 0, 0);
			assertEquals(300, bitmap.getWidth());
			assertEquals(40, bitmap.getHeight());
			assertEquals(alignment.ordinal(), inkThird(bitmap));
		}
	}

	@Test
	public void rendersAtMostTheMaximumNumberOfLinesCentredOneUnderAnother() {
		// The string cannot fit in 120 px, so it wraps, and with the cap at 2 lines only two bands
		// of rows may hold ink.
		Bitmap bitmap = ADStringRenderer.renderString("ASSO DI BASTONI TRE DI COPPE RE DI SPADE", 120, 200, "Helvetica-Bold", 20, 1,
				255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 2, 200);
		int lines = 0;
		int firstRow = -1;
		int lastRow = -1;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					// A new line is counted whenever an inked row does not directly follow the
					// previous inked row, so each run of adjacent inked rows is one line.
					lines += lastRow == y - 1 ? 0 : 1;
					lastRow = y;
					firstRow = firstRow < 0 ? y : firstRow;
					break;
				}
			}
		}
		assertEquals(2, lines);
		// Equal blank space above the first inked row and below the last, within 8 px, shows that
		// the block is centred vertically.
		assertTrue(Math.abs(firstRow - (bitmap.getHeight() - 1 - lastRow)) <= 8);
	}

	@Test
	public void nullTextOrZeroSizeGivesNoBitmap() {
		// Null text, zero width and zero height must each give null instead of a bitmap.
		assertNull(render(null, 100, 40, 0, 1));
		assertNull(render("asso", 0, 40, 0, 1));
		assertNull(render("asso", 100, 0, 0, 1));
	}
}
