/*
 * The record button either refuses with the protected alert or starts recording. When recording
 * starts, it announces a new window, closes the popover and opens RecordActivity for the given
 * page.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.activities.RecordActivity;

/**
 * Offers to record the reader's own narration of the current page, unless narration is protected.
 */
public class RecordingPopover extends RecordingCheckerPopover implements QBookNotifications {

	public RecordingPopover(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	}

	/**
	 * Call after construction. The listener captures pageNumber and hands it on as the PAGE_NUMBER
	 * extra.
	 */
	public void init(final int pageNumber) {
		Button recordButton = (Button) findViewById(R.id.startRecordingBtn);
		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkIsProtected(PreferenceManager.getDefaultSharedPreferences(getContext()))) {
					showProtectedAlert(R.string.can_not_reset_title);
					return;
				}
				// This goes through the local broadcast manager, so only receivers registered in
				// this app's process hear ACTIVITY_WINDOW_WILL_OPEN.
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTIVITY_WINDOW_WILL_OPEN));
				dissmissPopover(true);
				Intent intent = new Intent(getContext(), RecordActivity.class);
				intent.putExtra(PAGE_NUMBER, pageNumber);
				getContext().startActivity(intent);
			}
		});
	}
}
