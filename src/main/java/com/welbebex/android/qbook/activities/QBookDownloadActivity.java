/*
 * Displays the activity_download layout and nothing else; the activity holds no state and
 * registers no handlers.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.os.Bundle;

import com.kiwadigital.android.qbook.R;

public class QBookDownloadActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);		
	}
}
