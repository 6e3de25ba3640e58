package com.welbebex.android.qbook;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's download service for the expansion file; the downloader library does the work and
 * wakes it through QBookAlarmReceiver.
 */
public class QBookDownloaderService extends DownloaderService {

	/**
	 * The library sends its alarm for resuming the download to the class named here.
	 */
	@Override
	public String getAlarmReceiverClassName() {
		return QBookAlarmReceiver.class.getName();
	}
}
