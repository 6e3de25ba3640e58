package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontally scrolling list of page thumbnails.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
