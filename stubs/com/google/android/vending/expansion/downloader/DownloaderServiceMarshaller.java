// Stand-in for the APK expansion-file downloader library: replaces its DownloaderServiceMarshaller
// (the client's proxy that talks to the download service through its Messenger).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	/** Sent to the service; replyTo is the client's messenger. */
	public static final int MSG_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
