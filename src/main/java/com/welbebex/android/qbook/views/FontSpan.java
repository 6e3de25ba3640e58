package com.welbebex.android.qbook.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a typeface and a text size in pixels on the text it covers; the font name only names the
 * typeface.
 */
public class FontSpan extends MetricAffectingSpan {
	private final Typeface typeface;
	private final int sizePx;

	/**
	 * fontName is not kept.
	 */
	public FontSpan(String fontName, Typeface typeface, int sizePx) {
		this.typeface = typeface;
		this.sizePx = sizePx;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	/**
	 * Measuring with the same typeface and size as drawing keeps line sizes matched to the drawn
	 * text.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(TextPaint paint) {
		paint.setTypeface(typeface);
		paint.setTextSize(sizePx);
	}
}
