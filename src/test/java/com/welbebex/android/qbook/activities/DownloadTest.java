/*
 * Two Robolectric tests. The first makes the installed package report version code 2 and registers
 * the app's downloader service for binding. It then launches the app and expects that service to
 * start, a "Download failed" dialog whose positive button starts the service again, and the alarm
 * receiver to start it as well. The second builds DownloadActivity and checks the text in its
 * layout.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookAlarmReceiver;
import com.welbebex.android.qbook.QBookDownloaderService;
import com.welbebex.android.qbook.kingofmt.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 2 and 3: fetching the expansion file when none is bundled, and the download screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void missingExpansionFileStartsDownloadWhichFailsAndOffersRetry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = Host.launchIntent();
		// Version 2 of the package has no expansion file bundled in its assets.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		info.versionCode = 2;
		// installPackage replaces the package manager's record, so the app's own lookups see
		// version code 2.
		shadowOf(app.getPackageManager()).installPackage(info);
		// The host binds the app's download service as Android would.
		ServiceController<QBookDownloaderService> service = Robolectric.buildService(QBookDownloaderService.class).create();
		// The binder the created service returns is registered for its component name, so the
		// app's bindService call connects to this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QBookDownloaderService.class),
				service.get().onBind(null));

		Host.start(launch);
		// getNextStartedService removes the oldest queued start, so each later check sees only a
		// start made after it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QBookDownloaderService.class.getName(), started.getComponent().getClassName());
		// The captured intent is delivered to the service instance. Host.idle then gives the main
		// looper and background threads 100 ms before the dialog is checked.
		service.withIntent(started).startCommand(0, 1);
		Host.idle(100);

		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
		assertEquals("Download failed", shadowOf(failed).getTitle().toString());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The queue was emptied above, so this start can only come from the retry button.
		assertEquals(QBookDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// An empty intent is enough; the receiver is expected to start the same service once more.
		new QBookAlarmReceiver().onReceive(app, new Intent());
		assertEquals(QBookDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void downloadScreenShowsItsLayout() {
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// The content frame's first child is the activity's root layout, and the first child of
		// that root is expected to be the message text.
		ViewGroup layout = (ViewGroup) ((ViewGroup) download.findViewById(android.R.id.content)).getChildAt(0);
		TextView text = (TextView) layout.getChildAt(0);
		assertEquals(download.getString(R.string.download_text), text.getText().toString());
	}
}
