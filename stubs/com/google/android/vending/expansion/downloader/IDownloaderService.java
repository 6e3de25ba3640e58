// Stand-in for the APK expansion-file downloader library: replaces its IDownloaderService interface.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);
}
