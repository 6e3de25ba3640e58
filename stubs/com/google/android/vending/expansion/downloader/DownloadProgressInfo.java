// Stand-in for the APK expansion-file downloader library: replaces its DownloadProgressInfo.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
}
