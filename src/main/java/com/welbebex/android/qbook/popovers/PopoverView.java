package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * A popover laid over a whole view group: its content sits next to the rectangle it is shown
 * from, and a tap outside the content dismisses it. The delegate hears each step of showing and
 * dismissing.
 */
public class PopoverView extends FrameLayout {

	public interface PopoverViewDelegate {
		void popoverViewWillShow(PopoverView view);

		void popoverViewDidShow(PopoverView view);

		void popoverViewWillDismiss(PopoverView view);

		void popoverViewDidDismiss(PopoverView view);
	}

	private static final int FADE_MILLIS = 200;
	/**
	 * This is black with alpha 0x40, about a quarter opaque, so the page shows through the shade.
	 */
	private static final int SHADE_COLOR = 0x40000000;

	private final View popoverView;
	private Point contentSize;
	private PopoverViewDelegate delegate;

	public PopoverView(Context context, AttributeSet attrs, int defStyle, int popoverContentViewId) {
		// With no parent, the layout's own root params are dropped; the content gets its params
		// when shown.
		this(context, attrs, defStyle, LayoutInflater.from(context).inflate(popoverContentViewId, null));
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyle, View popoverContentView) {
		super(context, attrs, defStyle);
		setBackgroundColor(SHADE_COLOR);
		popoverView = popoverContentView;
		// A content without a background would let the shade show through it.
		if (popoverView.getBackground() == null) {
			popoverView.setBackgroundColor(Color.WHITE);
		}
		// A clickable content keeps taps inside it from reaching the popover's outside handler.
		popoverView.setClickable(true);
		addView(popoverView);
	}

	public PopoverView(Context context, AttributeSet attrs, int popoverContentViewId) {
		this(context, attrs, 0, popoverContentViewId);
	}

	public PopoverView(Context context, AttributeSet attrs, View popoverContentView) {
		this(context, attrs, 0, popoverContentView);
	}

	public PopoverView(Context context, int popoverContentViewId) {
		this(context, null, 0, popoverContentViewId);
	}

	public PopoverView(Context context, View popoverContentView) {
		this(context, null, 0, popoverContentView);
	}

	public View getViewToEnclose() {
		return popoverView;
	}

	public void setContentSizeForViewInPopover(Point contentSize) {
		this.contentSize = contentSize;
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The view's rectangle in its window, which is the root the popovers are shown in.
	 */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}

	/**
	 * Adds the popover over group with its content centred on rect, below it for arrow direction
	 * 1 and above it for 2, kept inside the group. animated fades the popover in.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect rect, int arrowDirection, boolean animated) {
		if (delegate != null) {
			delegate.popoverViewWillShow(this);
		}
		// The content size must be set before showing, or this throws a NullPointerException.
		LayoutParams params = new LayoutParams(contentSize.x, contentSize.y);
		// Centred on rect and clamped into the group. For example, centre 560, width 200 and group
		// 600 give min(460, 400) = 400. Content wider than the group is pinned at 0.
		params.leftMargin = Math.max(0, Math.min(rect.centerX() - contentSize.x / 2, group.getWidth() - contentSize.x));
		// Any direction other than 2 places the content below rect.
		int top = (arrowDirection == 2) ? rect.top - contentSize.y : rect.bottom;
		params.topMargin = Math.max(0, Math.min(top, group.getHeight() - contentSize.y));
		popoverView.setLayoutParams(params);
		// The popover fills the group, so a tap anywhere outside the content reaches onTouchEvent.
		group.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (animated) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(FADE_MILLIS);
			// The animation runs on the popover, so the shade and the content fade together.
			startAnimation(fadeIn);
		}
		// This is called straight after adding, while the fade may still run.
		if (delegate != null) {
			delegate.popoverViewDidShow(this);
		}
	}

	public void dissmissPopover(boolean animated) {
		// When the popover is not shown or is already removed, nothing happens and the delegate
		// hears nothing.
		if (!(getParent() instanceof ViewGroup)) {
			return;
		}
		if (delegate != null) {
			delegate.popoverViewWillDismiss(this);
		}
		((ViewGroup) getParent()).removeView(this);
		if (delegate != null) {
			delegate.popoverViewDidDismiss(this);
		}
	}

	/**
	 * Touches reach the popover itself only outside its content; lifting the finger there
	 * dismisses it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			dissmissPopover(true);
		}
		// Consuming the down event is what makes the up event arrive here.
		return true;
	}
}
