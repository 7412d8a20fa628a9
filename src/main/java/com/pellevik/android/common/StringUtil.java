/*
 * Static string and bitmap helpers: compact count formatting with K, M, B and T suffixes, email
 * and web URL checks against Android's Patterns that reject null or empty input, and rendering
 * wrapped text into a padded bitmap.
 */
package com.pellevik.android.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Patterns;

public class StringUtil {

	@SuppressLint("DefaultLocale")
	public static String fuzzyStringForCount(int quantity) {

		// Below 1000 the exact number is returned, e.g. 999 gives 999.
		if (quantity < 1000) {
			return quantity + "";
		} else {
			return fuzzyStringForCount((double) quantity, 0);
		}
	}

	@SuppressLint("DefaultLocale")
	public static String fuzzyStringForCount(double quantity) {

		if (quantity < 1000) {
			// The int cast drops any fraction, e.g. 999.9 gives 999.
			return (int) quantity + "";
		} else {
			return fuzzyStringForCount(quantity, 0);
		}
	}

	@SuppressLint("DefaultLocale")
	private static String fuzzyStringForCount(double quantity, int suffixIndex) {

		// Truncates, never rounds: the value is cut to whole hundreds and then divided by 1000, so
		// 1550 and 1500 both become 1.5 and show as 1.5K.
		long kquant = (long) quantity;
		double quant = kquant / 100 / 10.;
		double test = (quant * 10) % 10;
		boolean zeroTenths = test == 0;

		// Results of 1000 or more move one suffix up, e.g. 1000000 gives 1000.0 here, then 1.0
		// with M, shown as 1M.
		if (quant < 1000) {
			// Whole results and results of 10 or more lose their tenths, e.g. 25000 gives 25K and
			// 12300 gives 12K; only values below 10 with a nonzero tenth keep it.
			return ((quant > 99.9 || zeroTenths ? (int) quant * 10 / 10 : quant > 9.99 && !zeroTenths ? (int) quant
					* 10 / 10 : quant + "") + "" + suffixes[suffixIndex]);
		} else {
			return fuzzyStringForCount(quant, suffixIndex + 1);
		}
	}

	private static char[] suffixes = new char[] { 'K', 'M', 'B', 'T' };

	public static boolean validateEmail(String email) {

		// Null or empty input returns false before the pattern runs.
		return email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean validateUrl(String url) {

		return url != null && !url.isEmpty() && Patterns.WEB_URL.matcher(url).matches();
	}

	public static Bitmap textAsBitmap(String text, float textSize) {

		TextPaint paint = new TextPaint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		// Text wraps at 450 pixels, with 1.3 times line spacing and font padding included.
		StaticLayout mTextLayout = new StaticLayout(text, paint, 450, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, true);

		int padding = 10;
		// The bitmap is the laid-out text plus 10 pixels on every side.
		Bitmap bitmap = Bitmap.createBitmap(mTextLayout.getWidth() + padding * 2, mTextLayout.getHeight() + padding * 2,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		canvas.translate(padding, padding);
		// drawColor ignores the translation and fills the whole bitmap white, padding included;
		// the black text is drawn offset by the padding.
		canvas.drawColor(Color.WHITE);
		mTextLayout.draw(canvas);

		return bitmap;
	}
}
