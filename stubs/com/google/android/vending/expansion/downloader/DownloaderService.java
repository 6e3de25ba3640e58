// Stand-in for the APK expansion-file downloader library: replaces its DownloaderService. It never
// downloads anything: its licence check always refuses, so every start ends in STATE_FAILED_FETCHING_URL.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloaderService extends Service {
	/** Extra of the start intent: the PendingIntent that reopens the client. */
	public static final String EXTRA_PENDING_INTENT = "pendingIntent";

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATE) {
				mClient = msg.replyTo;
				sendState();
			}
		}
	});

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A download may only start after the licence check; this stand-in fetches nothing either way.
		if (!isLicensed()) {
			mState = IDownloaderClient.STATE_FAILED_FETCHING_URL;
			sendState();
		}
		return START_NOT_STICKY;
	}

	/** Stand-in for the licence server check: it always refuses, whatever the app or device. */
	private boolean isLicensed() {
		return false;
	}

	private void sendState() {
		if (mClient == null) {
			return;
		}
		try {
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			mClient = null;
		}
	}
}
