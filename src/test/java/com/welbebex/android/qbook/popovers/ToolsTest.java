/*
 * Robolectric tests of the toolbar tools: language choice, settings, recording one's own
 * narration, the paint screen and the parents' PDF. Each test starts the book with Host.startBook,
 * presses buttons through click, which idles the main looper afterwards, and finds popover views
 * through the window's decor view. Results are read from the default shared preferences, from
 * started intents recorded by the application shadow, and from local broadcasts collected by
 * listen. Native graphics mode makes painted pixels and encoded images real, so the paint tests
 * can check pixel values and JPEG bytes.
 */
package com.welbebex.android.qbook.popovers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.Host;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.kingofmt.MainActivity;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.CountDownView;
import com.welbebex.android.qbook.views.PaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 14-18: languages, settings, record narration, paint, parents' info.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

	/**
	 * Expected text of the version label, which both the main screen's and the paint screen's
	 * settings popovers must show.
	 */
	private static final String VERSION = "Version: 1.0(1.0) Android";
	private static final int INDIGO = 0xFF3F51B5; // palette pixel (60, 60)

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	@Test
	public void languageButtonListsFiltersAndRelaunchesOnThePageInTheChosenLanguage() throws Exception {
		MainActivity main = Host.startBook(null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Pager items count from zero, so item 2 is page 3; idling and computeScroll let the
		// scroll finish so the current page is settled before the language button is pressed.
		pager.setCurrentItem(2);
		Host.idle(300);
		pager.computeScroll();
		click(main, R.id.languageBtn);

		LinearLayout rows = (LinearLayout) decor(main).findViewById(R.id.root_linearlayout);
		String[] names = { "English", "Deutsch", "Sign Language" };
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < 3; i++) {
			View row = rows.getChildAt(i);
			assertEquals(names[i], text(row, R.id.listitem_text));
			// Only the row of the current language, English, carries the visible selection mark.
			assertEquals(i == 0, row.findViewById(R.id.selectedMark).getVisibility() == View.VISIBLE);
		}
		rows.getChildAt(1).findViewById(R.id.changeLanguageBtn).performClick();

		assertEquals("de", prefs().getString("Main.CurrentLanguage", null));
		Intent relaunch = shadowOf(app()).getNextStartedActivity();
		// Choosing a language relaunches through the package's launcher component, passing the
		// refresh flag and the page that was open.
		assertEquals(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent(), relaunch.getComponent());
		assertTrue(relaunch.getBooleanExtra("IsRefresh", false));
		assertEquals(3, relaunch.getIntExtra("RefreshPageNumber", 0));
		MainActivity german = Host.startBook(relaunch);
		// The relaunched screen may settle on the page only after layout, so the test waits for
		// page 3 before reading the German text.
		Host.waitForPage(german, 3);
		assertEquals(3, german.getCurrentPageNumber());
		assertEquals("Der Drachen kommt zurück.", Host.fragment(german, 3).getAudioViews().get(0).getText().toString());
	}

	@Test
	public void settingsStoreSwitchesShowCreditsSendFeedbackAndOpenFromPaintScreen() throws Exception {
		MainActivity main = Host.startBook(null);
		// Receivers are registered before any click, so every broadcast the clicks send is
		// collected.
		List<Intent> music = listen("QBookNotification.action.AllowBackgroundMusicChanged");
		List<Intent> opening = listen("QBookNotification.action.ActivityWindowWillOpen");
		click(main, R.id.settingsBtn);
		View options = decor(main);

		assertEquals(VERSION, text(options, R.id.version));
		CompoundButton musicSwitch = (CompoundButton) options.findViewById(R.id.backgroundMusicSwitch);
		assertTrue(musicSwitch.isChecked());
		musicSwitch.performClick();
		options.findViewById(R.id.useMyNarrationSwitch).performClick();
		options.findViewById(R.id.protectMyNarrationSwitch).performClick();
		Host.idle(100);
		assertFalse(prefs().getBoolean("Sound.BackgroundMusic", true));
		// Switching music off sends exactly one music-changed broadcast, carrying the new off
		// value.
		assertEquals(1, music.size());
		assertFalse(music.get(0).getBooleanExtra("QBookNotification.param.IsAllowBackgroundMusicOn", true));
		assertTrue(prefs().getBoolean("Narration.UseMyNarration", false));
		assertTrue(prefs().getBoolean("Narration.ProtectMyNarration", false));

		ViewFlipper flipper = (ViewFlipper) options.findViewById(R.id.viewFlipper);
		options.findViewById(R.id.creditsButton).performClick();
		// Credits are child 1 of the flipper and the main settings are child 0; the shown text is
		// compared trimmed against the credit.txt asset.
		assertEquals(1, flipper.getDisplayedChild());
		String credits = new String(app().getAssets().open("credit.txt").readAllBytes(), "UTF-8");
		assertEquals(credits.trim(), text(options, R.id.textview).trim());
		options.findViewById(R.id.backButton).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		options.findViewById(R.id.feedbackBtn).performClick();
		Host.idle(100);
		// Feedback announces a window opening once and starts a send-mail intent; the settings
		// popover is gone afterwards, so its flipper can no longer be found.
		assertEquals(1, opening.size());
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNull(options.findViewById(R.id.viewFlipper));

		PaintActivity paint = openPaint(main).get();
		click(paint, R.id.settingsBtn);
		assertEquals(VERSION, text(decor(paint), R.id.version));
	}

	@Test
	public void resetMyNarrationDeletesOnlyRecordingsAndIsRefusedWhileProtected() throws Exception {
		MainActivity main = Host.startBook(null);
		File recording = writeFile(recordingFile(1));
		File other = writeFile(new File(recording.getParentFile(), "notes.txt"));
		// commit writes at once, so the settings popover reads protection as on when it opens.
		prefs().edit().putBoolean("Narration.ProtectMyNarration", true).putBoolean("Narration.UseMyNarration", true).commit();
		click(main, R.id.settingsBtn);
		View options = decor(main);

		resetAndConfirm(options);
		// While protection is on, confirming the reset shows the "can not reset" alert and the
		// recording stays.
		assertEquals(app().getString(R.string.can_not_reset_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(recording.exists());

		options.findViewById(R.id.protectMyNarrationSwitch).performClick();
		resetAndConfirm(options);
		// Only the recording file is deleted and notes.txt in the same folder remains; the reset
		// also turns "use my narration" off.
		assertFalse(recording.exists());
		assertTrue(other.exists());
		assertFalse(prefs().getBoolean("Narration.UseMyNarration", true));
	}

	@Test
	public void recordButtonCountsDownRecordsThePageAndItsRecordingIsPlayed() throws Exception {
		MainActivity main = Host.startBook(null);
		click(main, R.id.settingsBtn);
		decor(main).findViewById(R.id.useMyNarrationSwitch).performClick();
		// Music off stops page 1's looping sound: Robolectric's looping MediaPlayer doubles its queued events each loop.
		decor(main).findViewById(R.id.backgroundMusicSwitch).performClick();
		prefs().edit().putBoolean("Narration.ProtectMyNarration", true).commit();
		click(main, R.id.recordBtn);
		decor(main).findViewById(R.id.startRecordingBtn).performClick();
		// With protection on, starting a recording is refused with the same alert and no record
		// screen is started.
		assertEquals(app().getString(R.string.can_not_reset_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(app()).peekNextStartedActivity());

		prefs().edit().putBoolean("Narration.ProtectMyNarration", false).commit();
		decor(main).findViewById(R.id.startRecordingBtn).performClick();
		// The record screen is asked to record page 1, the page currently open.
		assertEquals(1, shadowOf(app()).peekNextStartedActivity().getIntExtra("QBookNotification.param.PageNumber", 0));
		RecordActivity record = Host.startNext(RecordActivity.class);
		View stop = record.findViewById(R.id.stopBtn);
		ViewGroup compartment = (ViewGroup) stop.getParent();
		// The countdown view is the second child of the stop button's parent, and the recorder
		// view replaces it in that same slot once counting ends.
		CountDownView countDown = (CountDownView) compartment.getChildAt(1);
		// The count goes 3, 2, 1, one step per idled second; the stop button stays hidden until
		// the third second ends.
		assertEquals(3, countDown.getCountdownValue());
		Host.idle(1000);
		assertEquals(2, countDown.getCountdownValue());
		Host.idle(1000);
		assertEquals(1, countDown.getCountdownValue());
		assertEquals(View.INVISIBLE, stop.getVisibility());
		Host.idle(1000);

		assertEquals(View.VISIBLE, stop.getVisibility());
		assertTrue(compartment.getChildAt(1) instanceof AudioRecorderView);
		// The recorder is read through reflection from the field "recorder" so its shadow can
		// report state and output path.
		MediaRecorder recorder = ReflectionHelpers.getField(compartment.getChildAt(1), "recorder");
		ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		File recording = recordingFile(1);
		// The output is the English recording file for page 1, so a later play of page 1 can find
		// it.
		assertEquals(recording.getAbsolutePath(), shadowRecorder.getOutputPath());
		writeFile(recording); // what the media framework writes while recording
		Host.idle(1000);
		assertFalse(record.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		// After one second the screen is still open; after 59 more seconds, 60 in all from the
		// start of recording, it has finished by itself.
		assertTrue(record.isFinishing());
		assertEquals(DataSource.toDataSource(main, Uri.fromFile(recording)), playPageOne(main));
	}

	@Test
	public void ownNarrationPlaysOnlyWhenSwitchedOnAndRecorded() throws Exception {
		MainActivity main = Host.startBook(null);
		// The book's own audio for page 1 is served from a content URI made of the package name,
		// the book path and an asset id.
		DataSource bookAudio = DataSource.toDataSource(main, Uri.parse("content://" + app().getPackageName() + main.getBook().getBookPath() + "?id=31"));
		prefs().edit().putBoolean("Narration.UseMyNarration", true).commit();
		// The switch is on but no recording exists yet, so the book's audio plays.
		assertEquals(bookAudio, playPageOne(main));
		click(main, R.id.startStopBtn);

		writeFile(recordingFile(1));
		prefs().edit().putBoolean("Narration.UseMyNarration", false).commit();
		// A recording exists but the switch is off, so again the book's audio plays; own narration
		// needs both.
		assertEquals(bookAudio, playPageOne(main));
	}

	@Test
	public void paintPicksColourAndBrushDeletesSharesGoesHomeAndKeepsBrush() throws Exception {
		MainActivity main = Host.startBook(null);
		ActivityController<PaintActivity> controller = openPaint(main);
		PaintActivity paint = controller.get();
		Intent intent = paint.getIntent();
		assertEquals(main.getBook().getBookPath(), intent.getStringExtra("bookPath"));
		// The paint screen gets the book path, the book's scale factor, the flag to load sketches
		// from assets, and a 768 by 1024 sketch size.
		assertEquals(0.3125, intent.getDoubleExtra("scaleFactor", 0), 1e-9);
		assertTrue(intent.getBooleanExtra("loadFromAssets", false));
		assertEquals(768, intent.getDoubleExtra("sketchWidth", 0), 0);
		assertEquals(1024, intent.getDoubleExtra("sketchHeight", 0), 0);
		View root = decor(paint);

		click(paint, R.id.paintBtn);
		View palette = root.findViewById(R.id.paletteView);
		// Touching the palette at (60, 60) picks the indigo found there, colours the paint
		// button's background with it and closes the palette.
		touch(palette, MotionEvent.ACTION_DOWN, 60, 60);
		touch(palette, MotionEvent.ACTION_UP, 60, 60);
		assertEquals(INDIGO, ((ColorDrawable) root.findViewById(R.id.paintBtnBackground).getBackground()).getColor());
		assertNull(root.findViewById(R.id.paletteView));
		PaintView painting = stroke(paint);
		int painted = painting.getPaintBitmap().getPixel(55, 55);
		// The pixel at (55, 55) lies on the stroke from (50, 50) to (60, 60); it is painted at
		// alpha 0xCC with each colour channel within 2 of indigo.
		assertEquals(0xCC, Color.alpha(painted));
		assertEquals(Color.red(INDIGO), Color.red(painted), 2);
		assertEquals(Color.green(INDIGO), Color.green(painted), 2);
		assertEquals(Color.blue(INDIGO), Color.blue(painted), 2);

		click(paint, R.id.brushBtn);
		SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);
		// Tapping the seek bar's middle sets a progress above zero.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
		int progress = seekBar.getProgress();
		assertTrue(progress > 0);
		// The expected stored brush size is the width of the brush preview's first child times
		// progress percent, rounded; for example a 100-pixel width at progress 40 gives 40.
		int brushSize = (int) Math.round(((ViewGroup) root.findViewById(R.id.brushParentView)).getChildAt(0).getWidth() * progress * 0.01);

		click(paint, R.id.deleteBtn);
		// Deleting is confirmed with the positive button, and it clears the painting to
		// transparent zero pixels.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, painting.getPaintBitmap().getPixel(55, 55));

		click(paint, R.id.shareBtn);
		Intent share = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File jpeg = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(main.getBook().getBookPath()).getParentFile(), jpeg.getParentFile());
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		assertEquals((byte) 0xFF, bytes[0]);
		// The shared file is written next to the book and starts with FF D8, the JPEG
		// start-of-image marker.
		assertEquals((byte) 0xD8, bytes[1]);

		List<Intent> home = listen("QBookNotification.action.MainActivityGoHome");
		click(paint, R.id.homeBtn);
		Host.idle(300);
		assertEquals(1, home.size());
		assertTrue(paint.isFinishing());
		// The brush size and colour are read only after the paint screen is paused, stopped and
		// destroyed.
		controller.pause().stop().destroy();
		assertEquals(brushSize, prefs().getInt("PaintActivity.BRUSH_SIZE", 0));
		assertEquals(INDIGO, prefs().getInt("PaintActivity.BRUSH_COLOR", 0));

		prefs().edit().putInt("PaintActivity.SKETCH_POS", 2).commit();
		// A stored position of 2 opens the third sketch, counting from zero, and the stored indigo
		// comes back on the paint button.
		PaintActivity again = openPaint(main).get();
		assertEquals(INDIGO, ((ColorDrawable) again.findViewById(R.id.paintBtnBackground).getBackground()).getColor());
		assertEquals("3_star.png", paintView(again).getSketchImage().getIdentifier());
		prefs().edit().putInt("PaintActivity.SKETCH_POS", 5).commit(); // kept from a book with more sketches
		// A stored position beyond this book's three sketches falls back to the first sketch.
		assertEquals("1_circle.png", paintView(openPaint(main).get()).getSketchImage().getIdentifier());
	}

	@Test
	public void paintBackAndForwardWrapAndKeepEachSketchsPainting() throws Exception {
		MainActivity main = Host.startBook(null);
		PaintActivity paint = openPaint(main).get();
		PaintView painting = stroke(paint);
		assertEquals("1_circle.png", painting.getSketchImage().getIdentifier());

		click(paint, R.id.backBtn);
		// Going back from the first sketch wraps to the last one, shows an empty painting, and
		// stores the first sketch's painting as painting_0.png next to the book.
		assertEquals("3_star.png", painting.getSketchImage().getIdentifier());
		assertEquals(0, painting.getPaintBitmap().getPixel(55, 55));
		assertTrue(new File(new File(main.getBook().getBookPath()).getParentFile(), "painting_0.png").exists());
		click(paint, R.id.forwardBtn);
		assertEquals("1_circle.png", painting.getSketchImage().getIdentifier());
		// Coming forward again restores the first sketch's stroke, and a further step shows the
		// second sketch with nothing painted.
		assertTrue(Color.alpha(painting.getPaintBitmap().getPixel(55, 55)) > 0);
		click(paint, R.id.forwardBtn);
		assertEquals("2_house.png", painting.getSketchImage().getIdentifier());
		assertEquals(0, painting.getPaintBitmap().getPixel(55, 55));

		PaintView plain = new PaintView(paint); // built from code, with no size: it takes the screen's
		touch(plain, MotionEvent.ACTION_DOWN, 50, 50);
		touch(plain, MotionEvent.ACTION_MOVE, 60, 60);
		touch(plain, MotionEvent.ACTION_UP, 60, 60);
		// A code-built view still takes strokes and paints the pixel at (55, 55).
		assertTrue(Color.alpha(plain.getPaintBitmap().getPixel(55, 55)) > 0);

		click(paint, R.id.storyBtn);
		assertTrue(paint.isFinishing());
	}

	@Test
	public void parentsButtonOpensTheBooksPdfFromMainAndPaintScreens() throws Exception {
		MainActivity main = Host.startBook(null);
		File pdf = new File(Helpers.getSaveFilePath(app()), "qbook.pdf");
		// The installed PDF is non-empty, and both screens' parents buttons view that file as
		// application/pdf.
		assertTrue(pdf.length() > 0);
		click(main, R.id.parentsBtn);
		assertPdf(pdf, shadowOf(app()).getNextStartedActivity());

		PaintActivity paint = openPaint(main).get();
		click(paint, R.id.parentsBtn);
		assertPdf(pdf, shadowOf(app()).getNextStartedActivity());
	}

	private static void assertPdf(File pdf, Intent view) {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdf), view.getData());
	}

	/** Presses play on page 1 and returns what the shared player plays once the page starts reading. */
	private static DataSource playPageOne(MainActivity main) {
		click(main, R.id.startStopBtn);
		// Idling 1100 ms gives the page time to start reading, so the shared foreground player is
		// really playing when its source is read.
		Host.idle(1100);
		assertTrue(shadowOf(AudioPlayer.getSharedForegroundPlayer()).isReallyPlaying());
		return shadowOf(AudioPlayer.getSharedForegroundPlayer()).getDataSource();
	}

	private static void resetAndConfirm(View options) {
		options.findViewById(R.id.resetMyNarrationBtn).performClick();
		// In this dialog the confirming choice is the negative button; a reset happens only after
		// this press.
		answer(DialogInterface.BUTTON_NEGATIVE);
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the dialog's posted work run before the caller checks files or preferences.
		Host.idle(100);
	}

	/** Presses the paintbrush button, builds the paint screen it started and lets its first layout pass run. */
	private static ActivityController<PaintActivity> openPaint(MainActivity main) {
		click(main, R.id.paintbrushBtn);
		// The paintbrush button must have started the paint screen; that intent is then built into
		// a real activity.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(PaintActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume; the following idle lets the first layout place the
		// painting view.
		ActivityController<PaintActivity> controller = Robolectric.buildActivity(PaintActivity.class, intent).setup();
		Host.idle(200);
		assertNotNull(paintView(controller.get()));
		return controller;
	}

	private static PaintView paintView(PaintActivity paint) {
		// The painting view is the first child of the page container.
		return (PaintView) ((ViewGroup) paint.findViewById(R.id.pageContainer)).getChildAt(0);
	}

	/** A short stroke from (50, 50) to (60, 60) on the painting. */
	private static PaintView stroke(PaintActivity paint) {
		PaintView view = paintView(paint);
		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		touch(view, MotionEvent.ACTION_MOVE, 60, 60);
		touch(view, MotionEvent.ACTION_UP, 60, 60);
		return view;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event times are the same current uptime; recycle hands the event back to the
		// pool after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Host.idle(100);
	}

	private static View decor(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static File recordingFile(int page) {
		// Recordings live in the app's external data folder, with one file per page for English,
		// for example recording_en_1.mp4 for page 1.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/recording_en_" + page + ".mp4");
	}

	private static File writeFile(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only the file's existence matters to the code under test, so three arbitrary bytes
			// are enough.
			out.write(new byte[] { 1, 2, 3 });
		}
		return file;
	}

	private static List<Intent> listen(String action) {
		// The returned list fills as matching local broadcasts arrive, so a caller can count them
		// after its clicks.
		List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
