// Stand-in for the APK expansion-file downloader library: replaces its DownloaderClientMarshaller
// (starting the download service when needed, and the client stub the service reports to).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** Sent to the client; arg1 is the new state. */
	public static final int MSG_STATE_CHANGED = 10;

	@SuppressWarnings("deprecation")
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		File mainFile = new File(Helpers.getSaveFilePath(context),
				Helpers.getExpansionAPKFileName(context, true, versionCode));
		// Only the main file's presence decides here; the library also consults its download
		// records and can return LVL_CHECK_REQUIRED, which this stub never returns.
		if (mainFile.exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent service = new Intent(context, serviceClass);
		service.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(service);
		return DOWNLOAD_REQUIRED;
	}

	@SuppressWarnings("deprecation")
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		PendingIntent pending = notificationClient == null ? null
				: (PendingIntent) notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pending, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The stand-in service never downloads, so it reports states and no progress.
				if (msg.what == MSG_STATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				}
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				client.onServiceConnected(new Messenger(binder));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				c.bindService(new Intent(c, downloaderService), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				c.unbindService(connection);
			}
		};
	}
}
