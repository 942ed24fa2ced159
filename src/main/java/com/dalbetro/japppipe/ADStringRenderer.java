/*
 * Draws a string into a new ARGB bitmap with a colour, an optional drop shadow, a system or asset
 * typeface and a horizontal alignment. renderString builds one Paint and one Canvas and passes
 * them to the single-line drawer or to the word-wrapping drawer. The word-wrapping drawer falls
 * back to the single-line one when the text fits on one line. Vertical placement uses the bounds
 * of sampleString, not the bounds of the text being drawn.
 */
package com.dalbetro.japppipe;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class ADStringRenderer
{
	/**
	 * Alignment arrives as an int and is compared with these ordinals: 0 is left, 2 is right, and
	 * any other value draws centered.
	 */
	public enum ADStringRendererAlignment
	{
		Left,
		Center,
		Right,
		;
	};

	/**
	 * Its bounds give one height that covers a capital and a descender, used for centering and as
	 * the base line height.
	 */
	public final static String sampleString = "Ag";


	/**
	 * Passes a limit of one line, so the 125 percent spacing it also passes has no effect.
	 */
	public static Bitmap renderString(String strToRender, int bitmap_width, int bitmap_height,
		String font_Name,
		int fontSize,
		int alignment,
		int r, int g, int b, int alpha,
		float xOffset, float yOffset,
		int shadow_r, int shadow_g, int shadow_b, int shadow_alpha)
	{
		return renderString(
			strToRender, bitmap_width, bitmap_height,
			font_Name,
			fontSize,
			alignment,
			r, g, b, alpha,
			xOffset, yOffset,
			shadow_r, shadow_g, shadow_b, shadow_alpha,
			1, 125);
	}

	/**
	 * Returns null for a null string or a non-positive size, otherwise the bitmap. A limit of 1
	 * draws one unwrapped line, and 0 wraps with no line limit.
	 */
	public static Bitmap renderString(String strToRender, int bitmap_width, int bitmap_height,
		String font_Name,
		int fontSize,
		int alignment,
		int r, int g, int b, int alpha,
		float xOffset, float yOffset,
		int shadow_r, int shadow_g, int shadow_b, int shadow_alpha,
		int maximumNumberOfLines, int lineSpacingPercentage)
	{
		ADLog.d("ADStringRenderer", "asapppipe", "called renderString with strToRender: " + strToRender + " width: " + bitmap_width + " height: " + bitmap_height + " fontName: " + font_Name + " size: " + fontSize + " r: " + r + " g: " + g + " b: " + b + " alpha: " + alpha);

		//sanity checks
		if ( strToRender == null || bitmap_width <= 0 || bitmap_height <= 0) {
			return null;
		}

		Bitmap bitmap = null;
		Canvas canvas = null;

		//Create a temp bitmap to render our string
		bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		//Setup the text paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		paint.setColor(Color.rgb( r, g, b ));
		// Must come after setColor, because the opaque colour set there would otherwise overwrite
		// this alpha.
		paint.setAlpha(alpha);
		paint.setTextSize(fontSize);

		//Setup the shadow
		if( 0.0f < xOffset || 0.0f < yOffset )
		{
			// Only a positive offset adds a shadow. Offsets are truncated, so 2.7 becomes 2, and
			// the blur radius is fixed at 1.
			paint.setShadowLayer( 1, (int)xOffset, (int)yOffset, Color.argb(shadow_alpha, shadow_r, shadow_g, shadow_b ) );
		}

		//Helvetica maps to the system sans-serif typeface, other fonts are loaded from the assets
		if( font_Name.indexOf("Helvetica") >= 0 )
		{
			int bold = (font_Name.indexOf("Bold") >= 0 ? Typeface.BOLD : Typeface.NORMAL);
			Typeface typeface = Typeface.create(Typeface.SANS_SERIF, bold);
			paint.setTypeface(typeface);
		}
		else {
			AssetManager assetManager = ADMainActivity.getMainActivity().getAssets();
			// Any other name is read as a path inside the app assets.
			Typeface typeface = Typeface.createFromAsset(assetManager, font_Name);
			paint.setTypeface(typeface);
		}

		//Now render text
		if( 1 == maximumNumberOfLines )
		{
			drawSingleLineString(strToRender, canvas, bitmap_width, bitmap_height, paint,
				alignment);
		}
		else
		{
			drawMultilineString(strToRender, canvas, bitmap_width, bitmap_height, paint,
				alignment, maximumNumberOfLines, lineSpacingPercentage);
		}

		return bitmap;
	}

	private static void drawSingleLineString(String strToRender, Canvas canvas, int bitmap_width, int bitmap_height, Paint paint,
		int alignment)
	{
		//Compute and set text position and alignment
		Rect rect = new Rect();
		paint.getTextBounds(sampleString, 0, sampleString.length(), rect);
		// yPos is the baseline: a 40 pixel bitmap and a 20 pixel sample height give (40 + 20) / 2
		// = 30.
		int xPos, yPos;
		if( alignment == ADStringRendererAlignment.Left.ordinal() )
		{
			xPos = 0;
			paint.setTextAlign(Paint.Align.LEFT);
		}
		else if( alignment == ADStringRendererAlignment.Right.ordinal() )
		{
			// Right-aligned text ends at x, so the full width puts it flush right.
			xPos = (bitmap_width);
			paint.setTextAlign(Paint.Align.RIGHT);
		}
		else
		{
			//must be center
			xPos = (bitmap_width / 2);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		//we always center by default
		yPos = (bitmap_height + rect.height()) / 2;
		//draw text
		canvas.drawText(strToRender, xPos, yPos, paint);
	}

	/**
	 * Breaks before a word that would make the line reach the bitmap width. A single word wider
	 * than the bitmap still gets a line of its own.
	 */
	private static void drawMultilineString(String strToRender, Canvas canvas, int bitmap_width, int bitmap_height, Paint paint,
		int alignment, int maximumNumberOfLines, int lineSpacingPercentage)
	{
		//Compute and set text position and alignment
		Rect rect = new Rect();
		String[] split = strToRender.split(" ");
		//one extra slot: every word may start a new line after the initial empty one
		String[] lines = new String[split.length + 1];
		int xPos, yPos;

		paint.getTextBounds(sampleString, 0, sampleString.length(), rect);

		//Set text alignment
		if( alignment == ADStringRendererAlignment.Left.ordinal() )
		{
			xPos = 0;
			paint.setTextAlign(Paint.Align.LEFT);
		}
		else if( alignment == ADStringRendererAlignment.Right.ordinal() )
		{
			xPos = (bitmap_width);
			paint.setTextAlign(Paint.Align.RIGHT);
		}
		else
		{
			//must be center
			xPos = (bitmap_width / 2);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		// Saved here because the loop below reuses rect to measure each candidate line.
		int textHeight = rect.height();
		int lineHeight = textHeight;

		// Spacing of 100 or less keeps the sample height; 125 on a 20 pixel sample gives 25.
		if( 100 < lineSpacingPercentage )
		{
			lineHeight = (int)((lineSpacingPercentage/100.0) * rect.height());
		}

		int lineNum = 0;
		lines[0] = "";
		for (int i = 0; i < split.length; i++)
		{
			String nextString = lines[lineNum].isEmpty() ? split[i] : lines[lineNum] + " " + split[i];
			paint.getTextBounds(nextString, 0, nextString.length(), rect);
			if (rect.width() < bitmap_width)
			{
				lines[lineNum] = nextString;

			}
			else
			{
				// At the limit the remaining words are dropped, and a limit of 0 never stops
				// wrapping.
				if( lineNum + 1 >= maximumNumberOfLines && maximumNumberOfLines != 0 )
				{
					break;
				}

				lineNum++;
				lines[lineNum] = split[i];
			}
		}
		// Turns the index of the last line into a count of lines.
		lineNum++;

		// When everything fits, the whole string takes the single-line path and sits where
		// single-line text would.
		if( lineNum <= 1 )
		{
			//only one line so draw this in the center
			drawSingleLineString(strToRender, canvas, bitmap_width, bitmap_height, paint,
				alignment);
		}
		else
		{
			//since all is good we render each line one under another and we always centre
			yPos = (bitmap_height + textHeight - (lineHeight * (lineNum - 1))) / 2;

			//now draw onto the image
			for (int i = 0; i < lineNum; i++) {
				// For a 100 pixel bitmap, a 20 pixel sample, 25 pixel lines and 3 lines, the first
				// baseline is (100 + 20 - 50) / 2 = 35, followed by 60 and 85.
				canvas.drawText(lines[i], xPos, yPos, paint);
				yPos += (lineHeight);
			}
		}
	}

}
