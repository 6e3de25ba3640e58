/*
 * Drives a book through the test hooks in Host and checks the results of touches: which content
 * URI the shared foreground or background MediaPlayer holds and whether it plays, which animation
 * frames get drawn, which intents start, which file the floating VideoView holds and which page
 * the pager ends on. Touches are built as MotionEvents at points from the text layout, or at book
 * units scaled by the book's scale factor, and go through dispatchTouchEvent. The tests that need
 * sign language or music off commit those preferences before Host.startBook, and the sign-language
 * case starts the book again after setting it. The last three tests check the rules under the
 * zones: the asset content provider, the mapping from a stopped video's position to a page, and
 * where the minimise button is placed.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.Host;
import com.welbebex.android.qbook.activities.VideoPlayer;
import com.welbebex.android.qbook.kingofmt.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 8-13: words, audio, animation and link zones, the floating sign video and the sign-language
 * videos; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaZonesTest {

	/**
	 * Shared by all tests: preferences, the content resolver and the queue of started activities
	 * are all read through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	/**
	 * Words are found by their character offset in the first audio text of page 1, so the
	 * assertions depend on that text's layout; a drag plays the text audio from the first word and
	 * colours both words, and a word with sign language set loads a clip instead of audio.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, to find a word's position
	public void wordsPlayTheirAudioSpellDragAndPlayTheirVideo() throws Exception {
		MainActivity main = Host.startBook(null);
		AudioTextView text = Host.fragment(main, 1).getAudioViews().get(0);
		MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();

		tapWord(text, 4); // red
		Host.idle(300);
		assertEquals(bookUri(main, 1022), source(player));
		assertTrue(player.isPlaying());
		// Reading the bytes back through the content resolver checks what the provider serves for
		// the id, not just the URI the player was given.
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(bookUri(main, 1022)))) {
			assertArrayEquals(Files.readAllBytes(new File("book/media/word2.wav").toPath()), in.readAllBytes());
		}

		float[] red = word(text, 4), kite = word(text, 8); // drag from red to kite
		touch(text, MotionEvent.ACTION_DOWN, red);
		touch(text, MotionEvent.ACTION_MOVE, kite);
		touch(text, MotionEvent.ACTION_UP, kite);
		Host.idle(100);
		assertEquals(bookUri(main, 31), source(player));
		int at = player.getCurrentPosition(); // red starts at 0.4 s
		// The position starts at the word's start and then advances while the player runs through
		// the 100 ms idle, so the window is 400 up to but not including 700 ms.
		assertTrue("at " + at, player.isPlaying() && at >= 400 && at < 700);
		// The list holds the sorted start offsets of the spans in the highlight colour, so 4 and 8
		// mean both ends of the drag are coloured.
		assertEquals(List.of(4, 8), highlighted(text));
		Host.idle(1000);

		tapWord(text, 13); // flies, twice
		// No idle runs between the two taps, because tapWord does not idle.
		tapWord(text, 13);
		assertEquals(bookUri(main, 1024), source(player)); // the word, then its letters
		Host.idle(1100);
		assertEquals(bookUri(main, 901), source(player));

		tapWord(text, 8); // kite
		Host.idle(300);
		assertEquals(bookUri(main, 1023), source(player));
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as the platform does
		text.startTextAudioAnimation(text); // the whole text, outside autoplay
		Host.idle(100);
		assertEquals(bookUri(main, 31), source(player));
		assertTrue(player.isPlaying());

		signLanguage();
		// The book is started again so the new start reads the sign-language preference committed
		// just above.
		main = Host.startBook(null);
		tapWord(Host.fragment(main, 1).getAudioViews().get(0), 8); // kite: play;video;clip1
		assertClipPlays(main);
	}

	/**
	 * The background player is expected to loop while page 1 shows and to stop when the pager
	 * leaves the page or the activity pauses; the tapped clip is expected to finish within 1100 ms
	 * and leave the loop playing.
	 */
	@Test
	public void audioZonesPlayOnTapAndLoopWhilePageShows() throws Exception {
		MainActivity main = Host.startBook(null);
		MediaPlayer loop = AudioPlayer.getSharedBackgroundPlayer();
		assertEquals(bookUri(main, 41), source(loop));
		assertTrue(loop.isPlaying() && loop.isLooping());

		tapBook(main, 1, 510, 290);
		MediaPlayer once = AudioPlayer.getSharedForegroundPlayer();
		assertEquals(bookUri(main, 42), source(once));
		assertTrue(once.isPlaying());
		Host.idle(1100);
		assertFalse(once.isPlaying());
		assertTrue(loop.isPlaying());

		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		assertFalse(loop.isPlaying());
		pager.setCurrentItem(0, false);
		assertTrue(loop.isPlaying());
		new Instrumentation().callActivityOnPause(main); // as Android pauses it
		assertFalse(loop.isPlaying());
		new Instrumentation().callActivityOnResume(main); // and resumes it: the page is built again
		Host.idle(50);
		// tapBook finds the page's views through its fragment, so after the rebuild it waits for
		// page 1 before tapping.
		Host.waitForPage(main, 1);
		tapBook(main, 1, 510, 290);
		assertTrue(once.isPlaying());
	}

	@Test
	public void loopZoneStaysSilentWithBackgroundMusicOff() throws Exception {
		// commit writes synchronously, so the value is stored before the book starts and reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Sound.BackgroundMusic", false).commit();
		Host.startBook(null);

		assertFalse(AudioPlayer.getSharedBackgroundPlayer().isPlaying());
	}

	@Test
	public void loopingAnimationRunsAndPlayableOneRunsOnTap() throws Exception {
		MainActivity main = Host.startBook(refresh(3));
		ViewGroup page = pageView(main, 3);

		AssetAnimationView looping = animation(page, true);
		// frames records one asset id per redraw over 24 samples of 50 ms, so three entries mean
		// the view redrew three times in 1.2 s.
		assertEquals(List.of(52, 53, 51), frames(looping, 1200));
		AssetAnimationView playable = animation(page, false);
		assertEquals(List.of(), frames(playable, 400));
		tapBook(main, 3, 780, 160);
		assertEquals(List.of(55, 56), frames(playable, 800));

		main.findViewById(R.id.paintbrushBtn).performClick(); // a window opens: animations rewind and stop
		Host.idle(50);
		// allMatch is also true for an empty list, so this passes both when the looping view stays
		// on 51 and when it does not redraw at all.
		assertTrue(frames(looping, 1200).stream().allMatch(frame -> frame == 51));
	}

	@Test
	public void linksOpenTheirUrlOrPlayTheirVideo() throws Exception {
		signLanguage();
		MainActivity main = Host.startBook(null);

		tapBook(main, 1, 84, 54);
		// getNextStartedActivity removes the intent from the queue, so the next call sees only
		// later starts.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com", view.getDataString());
		tapBook(main, 1, 84, 130);
		assertClipPlays(main);
	}

	@Test
	public void signFilterPlaysMainVideoThatMinimisesAndExpands() throws Exception {
		signLanguage();
		MainActivity main = Host.startBook(null);
		PageFragment page = Host.fragment(main, 1);
		VideoView video = page.getFloatVideoView();
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(savedFile("partial_main.mp4"), shadow.getVideoPath());
		// The holder only starts once its prepared listener runs, which prepare does here.
		assertTrue(prepare(video).isPlaying());
		assertEquals(View.VISIBLE, video.getVisibility());

		int fullWidth = video.getWidth();
		Button minimise = minimiseButton(page);
		minimise.performClick();
		Host.idle(300);
		assertTrue(page.getFloatViewMinimizeAnimation().getIsCollapsed());
		// A collapsed holder has zero width; the second click is expected to restore the width
		// measured before.
		assertEquals(0, video.getWidth());
		minimise.performClick();
		Host.idle(300);
		assertFalse(page.getFloatViewMinimizeAnimation().getIsCollapsed());
		assertEquals(fullWidth, video.getWidth());
		// After it expands, the last state the shadow recorded is START, so the video runs again.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}

	@Test
	public void signVideosOpenAtThePageAndMoveThePagerBack() throws Exception {
		MainActivity main = Host.startBook(refresh(3));

		tapBook(main, 3, 84, 54); // the in-page sign button
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertTrue(relaunch.getBooleanExtra("IsRefresh", false));
		assertEquals(3, relaunch.getIntExtra("RefreshPageNumber", 0));
		// The in-page button relaunches the activity at page 3 with refresh extras and stores the
		// language before that start.
		assertEquals("asl", PreferenceManager.getDefaultSharedPreferences(app).getString("Main.CurrentLanguage", null));

		main.findViewById(R.id.startVideoBtn).performClick();
		ViewGroup rows = main.getWindow().getDecorView().findViewById(R.id.root_linearlayout);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.listitem_text)).getText().toString());
		}
		assertEquals(List.of("American Sign Language", "Australian Sign Language", "New Zealand Sign Language"), names);
		rows.getChildAt(0).findViewById(R.id.playVideoBtn).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals("videoUS.mp4", play.getStringExtra("fileName"));
		// The row hands the player a start time in milliseconds for the page that was open, here
		// page 3.
		assertEquals(30000, play.getIntExtra("startTime", -1));

		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		VideoView video = player.findViewById(R.id.myvideoview);
		assertEquals(savedFile("videoUS.mp4"), shadowOf(video).getVideoPath());
		video.seekTo(25000); // watched back to page 2's part
		player.onBackPressed();
		Host.idle(200);
		// Going back after seeking to 25000 ms moves the pager to the page whose part holds that
		// position; completion below moves it to page 4.
		assertEquals(2, main.getCurrentPageNumber());

		player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		// The shadow never plays the file, so the completion listener is called by hand.
		shadowOf((VideoView) player.findViewById(R.id.myvideoview)).getOnCompletionListener().onCompletion(null);
		Host.idle(200);
		assertEquals(4, main.getCurrentPageNumber());
	}

	// Rules

	@Test
	public void audioProviderServesAndCachesBlobsAndRefusesOthers() throws Exception {
		// The database lives in the files directory and the URI carries its path plus ?id=, the
		// same form bookUri builds for the book.
		File db = new File(app.getFilesDir(), "book.db");
		SQLiteDatabase book = SQLiteDatabase.openOrCreateDatabase(db, null);
		book.execSQL("create table assets (id integer, content blob)");
		book.execSQL("insert into assets values (?, ?)", new Object[] {7, new byte[] {1, 2, 3}});
		book.close();
		String base = "content://com.kiwadigital.android.qbook" + db.getPath() + "?id=";
		// A file named x.mp4 sits beside the cache directory, so an id of "../x" would reach it if
		// the id were joined into a cache path; the test expects a refusal instead.
		Files.write(new File(app.getCacheDir().getParentFile(), "x.mp4").toPath(), new byte[] {9});

		assertArrayEquals(new byte[] {1, 2, 3}, read(base + 7));
		assertThrows(java.io.FileNotFoundException.class, () -> read(base + 8));
		// A missing id must leave no cache file behind, as its failed read shows.
		assertFalse(new File(app.getCacheDir(), "8.mp4").exists());
		assertThrows(java.io.FileNotFoundException.class, () -> read(base + "../x"));
		db.delete();
		// The database is gone, so id 7 can only come from what the first read cached.
		assertArrayEquals(new byte[] {1, 2, 3}, read(base + 7));
	}

	@Test
	public void stoppedVideoPositionMovesToThePageStartedLast() throws Exception {
		MainActivity main = Host.startBook(null);
		main.playNZVideo(); // start times 0, 18, 29, 36 ... 217 s, the last; no position is before 0

		int[][] positionToItem = {{20, 1}, {0, 0}, {29, 2}, {217, 3}, {18, 1}, {300, 3}};
		// Each pair is a position in seconds and the expected pager item, which is the page number
		// minus 1: 20 falls between starts 18 and 29 and gives item 1; 29 equals a start and gives
		// item 2; 300 is past every start and gives item 3.
		for (int[] c : positionToItem) {
			Intent stopped = new Intent("QBookNotification.action.VideoPlayerStopped").putExtra("VideoPlayer.Position", c[0]);
			LocalBroadcastManager.getInstance(app).sendBroadcast(stopped);
			Host.idle(200);
			assertEquals("position " + c[0], c[1], main.getCurrentPageNumber() - 1);
		}
	}

	@Test
	public void minimiseButtonSitsInsideTheCornerItsHolderNames() throws Exception {
		List<String> corners = List.of("top;left", "top;right", "bottom;left", "bottom;right"), placed = new ArrayList<>();
		signLanguage(); // the filter that shows the video holder
		Host.mediaFramework();
		for (String corner : corners) {
			Host.launch(null);
			// The database is changed after launch starts the next activity but before
			// MainActivity is built from it, so page 1 reads the new corner.
			Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
			// The book made for this run: page 1's video holder names this corner.
			SQLiteDatabase book = SQLiteDatabase.openDatabase(Helpers.getSaveFilePath(app) + "/qbook_1", null, SQLiteDatabase.OPEN_READWRITE);
			book.execSQL("update elements set additional_info = ? where id = 106", new Object[] {"min_button;" + corner});
			book.close();
			MainActivity main = Host.startNext(MainActivity.class);
			Host.waitForPage(main, 1);

			View holder = Host.fragment(main, 1).getFloatVideoView(), button = minimiseButton(Host.fragment(main, 1));
			// A corner counts only when the button's edge is exactly 1 pixel inside the holder's
			// edge; otherwise the part is "?" and the list no longer matches.
			String vertical = button.getTop() == holder.getTop() + 1 ? "top" : button.getBottom() == holder.getBottom() - 1 ? "bottom" : "?";
			String horizontal = button.getLeft() == holder.getLeft() + 1 ? "left" : button.getRight() == holder.getRight() - 1 ? "right" : "?";
			placed.add(vertical + ";" + horizontal);
		}
		assertEquals(corners, placed);
	}

	// Host helpers

	private void signLanguage() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Main.CurrentLanguage", "asl").commit();
	}

	/** What the media framework does for a video view: opens and prepares its file, then tells the app. */
	private static MediaPlayer prepare(VideoView video) throws Exception {
		// A shadowed player opens the holder's path; handing it to the holder's prepared listener
		// lets the caller check whether the app started it.
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(shadowOf(video).getVideoPath());
		media.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		return media;
	}

	/** Page 1's video holder has the clip and, once prepared, plays it. */
	private void assertClipPlays(MainActivity main) throws Exception {
		VideoView video = Host.fragment(main, 1).getFloatVideoView();
		assertEquals(savedFile("partial_clip1.mp4"), shadowOf(video).getVideoPath());
		assertTrue(prepare(video).isPlaying());
	}

	private static Intent refresh(int page) {
		return new Intent().putExtra("IsRefresh", true).putExtra("RefreshPageNumber", page);
	}

	private String savedFile(String name) {
		// The existence check fails here when the file was never saved, before any path
		// comparison.
		File file = new File(Helpers.getSaveFilePath(app), name);
		assertTrue(file.exists());
		return file.getPath();
	}

	private static String bookUri(MainActivity main, int assetId) {
		return "content://com.kiwadigital.android.qbook" + main.getBook().getBookPath() + "?id=" + assetId;
	}

	private static String source(MediaPlayer player) {
		// String.valueOf turns a missing source into "null", so it compares as text instead of
		// throwing.
		return String.valueOf(shadowOf(player).getSourceUri());
	}

	private byte[] read(String uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
			return in.readAllBytes();
		}
	}

	private static ViewGroup pageView(MainActivity main, int pageNumber) {
		// The page view is the parent of the first audio view; a page with no audio view makes
		// get(0) throw.
		return (ViewGroup) Host.fragment(main, pageNumber).getAudioViews().get(0).getParent();
	}

	private static Button minimiseButton(PageFragment page) {
		// The first Button among the holder's siblings is taken as the minimise button.
		ViewGroup pageView = (ViewGroup) page.getFloatVideoView().getParent();
		for (int i = 0; i < pageView.getChildCount(); i++) {
			if (pageView.getChildAt(i) instanceof Button) {
				return (Button) pageView.getChildAt(i);
			}
		}
		throw new AssertionError("no minimise button");
	}

	private static AssetAnimationView animation(ViewGroup pageView, boolean looping) {
		for (int i = 0; i < pageView.getChildCount(); i++) {
			View child = pageView.getChildAt(i);
			if (child instanceof AssetAnimationView && ((AssetAnimationView) child).isLooping() == looping) {
				return (AssetAnimationView) child;
			}
		}
		throw new AssertionError("no animation");
	}

	/** The screen: every 50 ms it redraws the view if the view asked for it; gives the frames shown. */
	private static List<Integer> frames(AssetAnimationView view, long millis) {
		// createBitmap throws for a width or height of 0, so the view must be laid out before this
		// is called.
		Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		List<Integer> shown = new ArrayList<>();
		for (long t = 0; t < millis; t += 50) {
			// Only a redraw adds an entry, and a redraw with no asset adds none.
			if (view.isDirty()) {
				view.draw(screen);
				if (view.getAsset() != null) {
					shown.add(view.getAsset().getId());
				}
			}
			Host.idle(50);
		}
		return shown;
	}

	/** Taps the page at a point given in the book's own 1024 x 768 units. */
	private static void tapBook(MainActivity main, int pageNumber, double x, double y) {
		// Book units are multiplied by the scale factor; with a factor of 1.5, (510, 290) becomes
		// (765, 435) in view pixels.
		float[] at = {(float) (x * main.getBook().getScaleFactor()), (float) (y * main.getBook().getScaleFactor())};
		ViewGroup page = pageView(main, pageNumber);
		touch(page, MotionEvent.ACTION_DOWN, at);
		touch(page, MotionEvent.ACTION_UP, at);
		Host.idle(150);
	}

	private static void tapWord(AudioTextView text, int offset) {
		float[] at = word(text, offset);
		touch(text, MotionEvent.ACTION_DOWN, at);
		touch(text, MotionEvent.ACTION_UP, at);
	}

	/** A point inside the word that starts at the offset, from the text's layout. */
	private static float[] word(TextView text, int offset) {
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(offset);
		// The x is where the character after the offset starts, which is inside words of two or
		// more characters; the y is the middle of the word's line, both shifted by the view's
		// padding.
		return new float[] {text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset + 1),
				text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f};
	}

	private static void touch(View view, int action, float[] at) {
		// Down time, event time and meta state are all 0; the views get no timing from these
		// events.
		MotionEvent event = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static List<Integer> highlighted(AudioTextView text) {
		int colour = text.getResources().getColor(R.color.highlightcolor);
		List<Integer> starts = new ArrayList<>();
		for (ForegroundColorSpan span : text.getSpannableText().getSpans(0, text.length(), ForegroundColorSpan.class)) {
			if (span.getForegroundColor() == colour) {
				starts.add(text.getSpannableText().getSpanStart(span));
			}
		}
		// The start offsets are sorted because the comparison below expects ascending order.
		starts.sort(null);
		return starts;
	}
}
