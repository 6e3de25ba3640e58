package com.welbebex.android.qbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Handles the alarms triggered by Downloader so that they can run while the
 * application is both open and closed. This class should always be used to
 * check download status (e.g. on application open) unless the application
 * reliably knows it will not miss an event (e.g. it was the application's
 * notification that triggered the download to start, and the application is
 * currently open).
 * 
 */
public class QBookAlarmReceiver extends BroadcastReceiver {

	/**
	 * Passing in the class for the service that needs to be started. This is
	 * used by the alarm manager download code in the library that pings this
	 * BroadcastReceiver every so often. Since we don't know what the calling
	 * activity is we have to pass in the class of the service to start and this
	 * code will ensure that that service is running if a download is needed and
	 * the current state lacks a "COMPLETED" marker.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts QBookDownloaderService only when the downloader library decides a download is
		// still needed, so the receiver may fire repeatedly without starting duplicate work.
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent, QBookDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
