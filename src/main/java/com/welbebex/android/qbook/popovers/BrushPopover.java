/*
 * Popover for choosing a brush size. init places a BrushView preview in the content view and wires
 * a seek bar whose starting position follows the pen size, and setBrushSize passes later changes
 * on to the preview. The constructors only forward to PopoverView, so init must run after the
 * content view exists and before setBrushSize or getMaxWidth, because both use the preview that
 * init creates.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.views.BrushView;

public class BrushPopover extends PopoverView
{
	private BrushView brushView;

	public BrushPopover(Context context, AttributeSet attrs, int defStyle,
			int popoverContentViewId) {
		super(context, attrs, defStyle, popoverContentViewId);
	}

	public BrushPopover(Context context, AttributeSet attrs, int defStyle,
			View popoverContentView) {
		super(context, attrs, defStyle, popoverContentView);
	}

	public BrushPopover(Context context, AttributeSet attrs,
			int popoverContentViewId) {
		super(context, attrs, popoverContentViewId);
	}

	public BrushPopover(Context context, AttributeSet attrs,
			View popoverContentView) {
		super(context, attrs, popoverContentView);
	}

	public BrushPopover(Context context, int popoverContentViewId) {
		super(context, popoverContentViewId);
	}

	public BrushPopover(Context context, View popoverContentView) {
		super(context, popoverContentView);
	}

	public void init(int penColor, int penSize, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
		// add the BrushView at runtime in the brush_sizes_view
		brushView = new BrushView(this.getContext(), penColor, penSize);
		FrameLayout parentView = (FrameLayout) this.findViewById(R.id.brushParentView);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;
		parentView.addView(brushView,layoutParams);

		SeekBar sb = (SeekBar) this.findViewById(R.id.seekBar);
		// Maps the pen size onto 0 to 100, with 260 at the top, and rounds the result: a size of
		// 130 sets progress 50, and 26 sets 10.
		sb.setProgress((int)Math.round(penSize * 100. / 260.));
		sb.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}
	
	public void setBrushSize(int brushSize) {
		brushView.setBrushSize(brushSize);
	}

	public int getMaxWidth() {
		return brushView.getWidth();
	}
}
