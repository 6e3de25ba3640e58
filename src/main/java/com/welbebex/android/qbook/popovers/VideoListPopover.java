/*
 * Declares a PopoverView subclass whose six constructors pass their arguments straight to the
 * matching PopoverView constructor. Each takes either a layout id or an already built root view,
 * optionally with attributes and a default style, and init accepts a popover id but runs no code.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookNotifications;

public class VideoListPopover extends PopoverView implements QBookNotifications, Constants {

	public VideoListPopover(Context context, int layout_id) {
		super(context, layout_id);
	}

	public VideoListPopover(Context context, AttributeSet attrs, int layout_id) {
		super(context, attrs, layout_id);
	}

	public VideoListPopover(Context context, AttributeSet attrs, int defStyle, int layout_id) {
		super(context, attrs, defStyle, layout_id);
	}

	public VideoListPopover(Context context, View root_view) {
		super(context, root_view);
	}

	public VideoListPopover(Context context, AttributeSet attrs, View root_view) {
		super(context, attrs, root_view);
	}

	public VideoListPopover(Context context, AttributeSet attrs, int defStyle, View root_view) {
		super(context, attrs, defStyle, root_view);
	}

	public void init(int popover_id) {
	}

}
