package com.kiwadigital.android.qbook.utils;

import android.content.Context;
import android.util.TypedValue;

public class Utils {

	/**
	 * Converts density-independent pixels to pixels for the context's display.
	 */
	public static float dpToPx(Context context, float dp) {
		// For example, 10 dp gives 20 px on a display whose density is 2.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
