/*
 * A PopoverView subclass with two helpers for its subclasses: a check of the narration-protection
 * preference, and an alert with a title and one OK button. Its six constructors only pass their
 * arguments on to the matching PopoverView constructors.
 */
package com.welbebex.android.qbook.popovers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import com.welbebex.android.qbook.Constants;

/**
 * A popover that can tell whether the reader's own narration is protected and say so.
 */
public class RecordingCheckerPopover extends PopoverView {

	public RecordingCheckerPopover(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, int layoutResourceId) {
		super(context, attrs, layoutResourceId);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyle, int layoutResourceId) {
		super(context, attrs, defStyle, layoutResourceId);
	}

	public RecordingCheckerPopover(Context context, View popoverContentView) {
		super(context, popoverContentView);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, View popoverContentView) {
		super(context, attrs, popoverContentView);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyle, View popoverContentView) {
		super(context, attrs, defStyle, popoverContentView);
	}

	/**
	 * A key that was never stored reads as false, so narration counts as unprotected until the
	 * preference is set.
	 */
	protected boolean checkIsProtected(SharedPreferences settings) {
		return settings.getBoolean(Constants.PROTECT_MY_NARRATION, false);
	}

	/**
	 * The dialog is built on the popover's own context; the OK button has no listener, so tapping
	 * it only closes the dialog.
	 */
	protected void showProtectedAlert(int titleId) {
		new AlertDialog.Builder(getContext())
			.setTitle(titleId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
