package com.welbebex.android.qbook.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welbebex.android.qbook.Constants;

import java.io.File;

/**
 * Base of the reading and painting screens: a support FragmentActivity that can open the book's
 * parents' information PDF.
 */
public abstract class BaseActivity extends FragmentActivity {

	private static final String TAG = "BaseActivity";

	/**
	 * Opens qbook.pdf from the folder the splash unpacks the expansion file into, in whatever PDF
	 * viewer the device has.
	 */
	public void OpenPDF() {
		File pdf = new File(Helpers.getSaveFilePath(this), Constants.PDF_FILENAME);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This is a file URI, so the viewer is handed the path of the unpacked PDF.
		intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No PDF viewer: " + e.getMessage());
		}
	}
}
