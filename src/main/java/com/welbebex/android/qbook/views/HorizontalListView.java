package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.Gallery;

/**
 * Horizontally scrolling list of page thumbnails.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Gallery builds the selected item while it is first measured, before the list has a height,
	 * and the adapter sizes its items by that height; so items are built again once it has one.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh 0 marks the first size only; later size changes build nothing again.
		if (oldh == 0 && getAdapter() instanceof BaseAdapter)
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}
}
