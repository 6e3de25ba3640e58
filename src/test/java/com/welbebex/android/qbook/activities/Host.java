package com.welbebex.android.qbook.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welbebex.android.qbook.kingofmt.MainActivity;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: what Android and its media framework do for the app. It launches the
 * manifest's launcher activity, lets time pass on the main looper and waits for the app's own
 * background threads.
 */
public final class Host {

	private Host() {
	}

	/**
	 * A new process for each run, as Android starts one: no local broadcast receivers or shared
	 * players left from an earlier run in this JVM.
	 */
	public static void newProcess() throws ReflectiveOperationException {
		// LocalBroadcastManager keeps its singleton in this static field. Clearing it drops
		// receivers registered by earlier tests in the JVM. A renamed field breaks this.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioPlayer.resetAll();
	}

	/** Gives every media source a length, as the platform's media framework would. */
	public static void mediaFramework() {
		// Every source lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The intent the launcher starts the package with: its MAIN/LAUNCHER activity. */
	public static Intent launchIntent() {
		Application app = RuntimeEnvironment.getApplication();
		// This is null when the package has no launcher activity.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the launcher activity, as the launcher does, with optional extras. */
	public static Activity launch(Intent extras) throws ClassNotFoundException {
		Intent launch = launchIntent();
		if (extras != null) {
			// The given intent's extras are copied onto the launch intent.
			launch.putExtras(extras);
		}
		return start(launch);
	}

	/** Starts the activity an intent names, on a device whose shared storage has its Android/obb folder. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// The downloader looks for expansion files under Android/obb, which exists on real
		// devices.
		new File(Environment.getExternalStorageDirectory(), "Android/obb").mkdirs();
		// The intent must name a component, as launch intents do.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper for the given time, in steps, giving background threads time too. */
	public static void idle(long millis) {
		// Time passes in 50 ms steps and rounds up. For example, 120 ms runs three steps, 150 ms
		// in all.
		for (long done = 0; done < millis; done += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The looper's clock is simulated, so a real sleep is what gives background threads
			// time to run.
			pause();
		}
	}

	public static void waitUntil(BooleanSupplier condition) {
		// The limit is 30 s of real time, not looper time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pause();
		}
	}

	/** The activity the app asked Android to start next, started as Android would. */
	public static <T extends Activity> T startNext(Class<T> type) {
		// This takes the intent off the queue of started activities.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getName() + " but got " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Launches the app, lets the splash install the bundled book and shows its main screen. */
	public static MainActivity startBook(Intent extras) throws ClassNotFoundException {
		mediaFramework();
		launch(extras);
		// Peeking leaves the intent queued for startNext.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		MainActivity main = startNext(MainActivity.class);
		waitForPage(main, main.getCurrentPageNumber());
		return main;
	}

	public static PageFragment fragment(QbookMainActivity main, int pageNumber) {
		// Pages count from 1 while the index counts from 0. waitForPage treats null as not built
		// yet.
		return main.pageFragmentsHt.get(pageNumber - 1);
	}

	/** Waits for the page's loading thread, then lets the views it posted arrive. */
	public static void waitForPage(QbookMainActivity main, int pageNumber) {
		waitUntil(() -> fragment(main, pageNumber) != null && fragment(main, pageNumber).isLoaded());
		// This gives the views the page thread posted time to arrive on the main looper.
		idle(200);
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
