/*
 * Robolectric tests of reading the bundled book in MainActivity. Each test resets process state
 * through Host, launches the book and drives it with clicks, touches, pager moves and passing
 * time. Local broadcasts caught by listen collect in heard. The helpers at the end find views by
 * type, let time pass while the pager scrolls, and tell which audio asset the shared player is
 * playing.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.content.AutoPlayPageDuration;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.TextTiming;
import com.welbebex.android.qbook.kingofmt.MainActivity;
import com.welbebex.android.qbook.views.AssetAnimationView;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.AudioView;
import com.welbebex.android.qbook.views.AutoPlaySupportView;
import com.welbebex.android.qbook.views.ClickableLinkView;
import com.welbebex.android.qbook.views.HorizontalListView;
import com.welbebex.android.qbook.views.ImageAssetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Jobs 4 (read pages), 5 (menu, thumbnails, home, end page), 7 (autoplay) and 19 (intro audio),
 * and the page-duration rules autoplay rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		// Clears the local broadcast manager and the shared players, so receivers or players from
		// an earlier test cannot act in this one.
		Host.newProcess();
	}

	@Test
	public void pagesShowTheirElementsAndAnnounceThePageShown() throws Exception {
		MainActivity main = Host.startBook(null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Pager items are zero-based while Host.fragment page numbers are one-based, so
		// setCurrentItem(1) below shows page 2.
		assertEquals(4, pager.getAdapter().getCount());

		View page1 = Host.fragment(main, 1).getView();
		assertEquals(3, all(page1, ImageAssetView.class).size()); // background, kite, web link image
		assertEquals(2, all(page1, AudioView.class).size());
		assertEquals(1, all(page1, ClickableLinkView.class).size()); // the video holder and Clip link are sign language's
		assertEquals(0, all(page1, VideoView.class).size());
		assertEquals("The red kite flies.", all(page1, AudioTextView.class).get(0).getText().toString());
		assertEquals(0, lowRes(page1).size());
		// Page 1 is loaded and shows no low-res thumb. Page 2 is not loaded yet and shows exactly
		// one, with an image already set.
		List<ImageView> thumb = lowRes(Host.fragment(main, 2).getView()); // not loaded yet
		assertEquals(1, thumb.size());
		assertNotNull(thumb.get(0).getDrawable());

		listen(main, "QBookNotification.action.PageChanged");
		pager.setCurrentItem(1);
		// run, not idle, so the pager's scroll finishes and the page-changed broadcast carries
		// page 2.
		run(main, 700);
		assertEquals(2, heard.get(0).getIntExtra("QBookNotification.param.PageNumber", 0));
		// Waits for page 2's loading thread, then counts its views.
		Host.waitForPage(main, 2);
		View page2 = Host.fragment(main, 2).getView();
		assertEquals(1, all(page2, ImageAssetView.class).size());
		assertEquals(0, lowRes(page2).size());

		pager.setCurrentItem(2);
		run(main, 700);
		Host.waitForPage(main, 3);
		View page3 = Host.fragment(main, 3).getView();
		assertEquals(2, all(page3, AssetAnimationView.class).size());
		assertEquals(1, all(page3, Button.class).size()); // the sign button
		assertEquals("The kite comes home.", all(page3, AudioTextView.class).get(0).getText().toString());
	}

	@Test
	public void menuThumbnailsHomeAndTheEndPageStore() throws Exception {
		MainActivity main = Host.startBook(null);
		View menu = main.findViewById(R.id.uiMenu);
		HorizontalListView thumbs = all(main.getWindow().getDecorView(), HorizontalListView.class).get(0);
		View bar = (View) thumbs.getParent();
		float barHidden = bar.getY();
		// Hidden layout: the thumbnail bar sits at 470 and the menu at -90. After the handle is
		// clicked, the menu moves to 0 and the bar moves up 120.
		assertEquals(470f, barHidden, 0.5f); // just below the screen
		assertEquals(-90f, menu.getY(), 0.5f);

		main.findViewById(R.id.handleButton).performClick();
		run(main, 400);
		assertEquals(0f, menu.getY(), 0.5f);
		assertEquals(barHidden - 120, bar.getY(), 0.5f);
		// getChildAt takes an index among the visible children, so adapter position p is at index
		// p minus getFirstVisiblePosition.
		ViewGroup page1 = (ViewGroup) thumbs.getChildAt(-thumbs.getFirstVisiblePosition());
		ViewGroup page2 = (ViewGroup) thumbs.getChildAt(1 - thumbs.getFirstVisiblePosition());
		assertEquals(120 - 4, page1.getChildAt(0).getHeight()); // the bar less 4 dp, built before the bar had a height
		assertEquals(page2.getChildAt(0).getWidth(), page1.getChildAt(0).getWidth());
		assertEquals(Color.RED, background(page1));
		// The current page's item is centred: its midpoint lies within one pixel of the list's
		// midpoint.
		assertEquals(thumbs.getWidth() / 2, (page1.getLeft() + page1.getRight()) / 2, 1);
		// Binding position 1 again into its own item view must leave one child and not add a
		// second thumbnail.
		assertEquals(1, ((ViewGroup) thumbs.getAdapter().getView(1, page2, thumbs)).getChildCount()); // an item bound again holds one thumbnail

		// Clicking position 1 opens page 2. Its item then gets the red background, and page 1's
		// item turns transparent.
		thumbs.performItemClick(thumbs.getChildAt(1 - thumbs.getFirstVisiblePosition()), 1, 2);
		run(main, 700);
		assertEquals(2, main.getCurrentPageNumber());
		assertEquals(Color.RED, background(thumbs.getAdapter().getView(1, null, thumbs)));
		assertEquals(Color.TRANSPARENT, background(thumbs.getAdapter().getView(0, null, thumbs)));

		main.findViewById(R.id.homeBtn).performClick();
		run(main, 700);
		assertEquals(1, main.getCurrentPageNumber());

		main.findViewById(R.id.handleButton).performClick();
		run(main, 400);
		assertEquals(-90f, menu.getY(), 0.5f);
		assertEquals(barHidden, bar.getY(), 0.5f);

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		run(main, 700);
		View store = main.findViewById(R.id.btnPlayStore);
		// Drops the activity starts queued so far, so viewed reads only the store click's intent.
		shadowOf(app).clearNextStartedActivities();
		store.performClick();
		assertEquals(Uri.parse("market://search?q=pub:Example Books"), viewed());

		Uri web = Uri.parse("http://play.google.com/store/search?q=pub:Example Books");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "web.browser";
		browser.activityInfo.name = "web.browser.Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// With activity checks on, starting an intent no activity resolves throws. The market URI
		// then fails, and the test expects the click to fall back to the web URI, which the added
		// ResolveInfo makes resolvable.
		shadowOf(app).checkActivities(true); // no store app
		store.performClick();
		assertEquals(web, viewed());

		// After a rotation the system rebuilds the end page through its default constructor.
		Fragment made = ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(3);
		// Fragment.instantiate uses the class's no-argument constructor with the original
		// arguments; the rebuilt page must size the store button exactly as the page on screen
		// does.
		Fragment rebuilt = Fragment.instantiate(main, made.getClass().getName(), made.getArguments());
		main.getSupportFragmentManager().beginTransaction().add(rebuilt, "rebuilt").commit();
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(store.getLayoutParams().width, rebuilt.getView().findViewById(R.id.btnPlayStore).getLayoutParams().width);
	}

	@Test
	public void autoplayReadsEveryPageAndStopsAtTheLast() throws Exception {
		MainActivity main = Host.startBook(null);
		listen(main, "QBookNotification.action.AutoPlayTurnedOff");
		Button play = (Button) main.findViewById(R.id.startStopBtn);
		play.performClick();
		// stopButton looks for a Button directly under the decor view, so non-null means autoplay
		// put its stop button there.
		assertNotNull(stopButton(main));

		MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
		runUntil(main, 15000, () -> reading(player, main, 31));
		AudioTextView text = Host.fragment(main, 1).getAudioViews().get(0);
		int highlight = main.getResources().getColor(R.color.highlightcolor);
		int highlighted = 0;
		// "The red kite flies." is 19 characters and 4 words, so 4 highlight-coloured spans means
		// every word on the page was marked.
		for (ForegroundColorSpan span : text.getSpannableText().getSpans(0, 19, ForegroundColorSpan.class)) {
			highlighted += span.getForegroundColor() == highlight ? 1 : 0;
		}
		assertEquals(4, highlighted);

		runUntil(main, 15000, () -> main.getCurrentPageNumber() == 2);
		runUntil(main, 15000, () -> main.getCurrentPageNumber() == 3); // page 2 has no text
		runUntil(main, 15000, () -> reading(player, main, 33));
		// Waits for AutoPlayTurnedOff after the last page's audio. Autoplay must end on page 3,
		// with the stop button gone and the play button back to button_start.
		runUntil(main, 15000, () -> !heard.isEmpty());
		assertEquals(3, main.getCurrentPageNumber());
		assertFalse(main.getIsAutoPlay());
		assertNull(stopButton(main));
		assertEquals(R.drawable.button_start, shadowOf(play.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pageWithoutTextBuiltBeforeAutoplaySignalsItsEnd() throws Exception {
		MainActivity main = Host.startBook(null);
		// The view is made while autoplay is off. Turning autoplay on must still make it broadcast
		// the end of page 1's text within 1100 ms.
		new AutoPlaySupportView(main, 1, false); // built while autoplay was off
		listen(main, "QBookNotification.action.TextBlockFinishedPlaying");
		main.findViewById(R.id.startStopBtn).performClick();
		Host.idle(1100);
		assertEquals(1, heard.get(0).getIntExtra("QBookNotification.param.PageNumber", 0));
	}

	@Test
	public void stopButtonEndsAutoplay() throws Exception {
		MainActivity main = Host.startBook(null);
		main.findViewById(R.id.startStopBtn).performClick();
		MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
		runUntil(main, 15000, () -> reading(player, main, 31));
		// An extra 500 ms puts playback well into the asset before the stop.
		run(main, 500);

		stopButton(main).performClick();
		assertFalse(player.isPlaying());
		assertFalse(main.getIsAutoPlay());
		assertNull(stopButton(main));
		// Four seconds later the book is still on page 1, so stopping also cancels the pending
		// page turn.
		run(main, 4000);
		assertEquals(1, main.getCurrentPageNumber());
	}

	/** A drag of the pager stops a one-shot sound; it tells that the page changes, not that a text ended. */
	@Test
	public void aDragStopsTheSoundAndEndsNoTextBlock() throws Exception {
		MainActivity main = Host.startBook(null);
		listen(main, "QBookNotification.action.TextBlockFinishedPlaying");
		View page = (View) Host.fragment(main, 1).getAudioViews().get(0).getParent();
		// The tap point is given in book units and scaled to pixels by the book's factor, the same
		// way the visible objects' getters scale.
		float x = (float) (510 * main.getBook().getScaleFactor()), y = (float) (290 * main.getBook().getScaleFactor());
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle(150);
		MediaPlayer once = AudioPlayer.getSharedForegroundPlayer();
		assertTrue(once.isPlaying());

		View pager = main.findViewById(R.id.pager);
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
		// A 40-pixel leftward drag over one second, followed by lifting the finger. The test
		// expects the sound to stop with no text-block broadcast and the page still at 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 160, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 160, 200, 0));
		run(main, 300);
		assertFalse(once.isPlaying());
		assertTrue(heard.isEmpty());
		assertEquals(1, main.getCurrentPageNumber());
	}

	@Test
	public void introPlaysOnResumeAndStopsOnATap() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of every MediaPlayer created from here on, so intro can find the one
		// made from R.raw.intro.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MainActivity main = startWithLongIntro();
		ShadowMediaPlayer intro = intro(players);
		assertEquals(ShadowMediaPlayer.State.STARTED, intro.getState());

		View page = ((ViewGroup) Host.fragment(main, 1).getView()).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 150, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 150, 0));
		Host.idle(100);
		// END is the state after release, so the tap must free the intro player and not merely
		// pause it.
		assertEquals(ShadowMediaPlayer.State.END, intro.getState());
	}

	@Test
	public void introStaysSilentWithBackgroundMusicOff() throws Exception {
		// Background music is turned off before launch, so no intro player should be created at
		// all.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Sound.BackgroundMusic", false).commit();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		startWithLongIntro();
		assertNull(intro(players));
	}

	/** Autoplay's timing rules: a page's end is its latest-starting word; its text is the longest one. */
	@Test
	public void pageDurationsComeFromTheBooksTimings() throws Exception {
		MainActivity main = Host.startBook(null);
		// 1.0 s start plus 0.3 s length gives 1300 ms, taken from the word that starts latest.
		assertEquals(1300, main.getCurrentPageDuration()); // "flies" starts at 1.0 s and lasts 0.3 s
		Element text = main.getBook().getPages().get(0).getElements().stream().filter(e -> e.getTextTimings() != null).findFirst().get();
		text.getTextTimings().clear();
		text.getTextTimings().add(new TextTiming(1, text, "The", 0, 0.5, 0, 3, 1, null));
		assertEquals(500, main.getCurrentPageDuration()); // a page's only word starts at 0 s

		Map<Integer, AutoPlayPageDuration> durations = main.getBook().getAutoPlayPageDurations();
		assertEquals(2, durations.size()); // page 2 has no text
		// Page 1 has two text elements, and the longer one (1.2 s against 1.12 s) wins.
		assertEquals(102, durations.get(1).getElementId()); // en (1.2 s) over de (1.12 s)
		assertEquals(1.2, durations.get(1).getDuration(), 0.001);
		assertEquals(302, durations.get(3).getElementId());
	}

	private MainActivity startWithLongIntro() throws Exception {
		Host.launch(null);
		// Launches by hand instead of through startBook. The media lengths are then set before
		// MainActivity starts: 60000 ms for the intro and 1000 ms for everything else, so the
		// intro is still playing when the test checks or taps.
		Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		DataSource intro = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.intro);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(intro.equals(source) ? 60000 : 1000, 0));
		MainActivity main = Host.startNext(MainActivity.class);
		Host.waitForPage(main, 1);
		return main;
	}

	private static ShadowMediaPlayer intro(List<ShadowMediaPlayer> players) {
		for (ShadowMediaPlayer player : players) {
			// Matches on the source resource id; null means no player ever used the intro.
			if (player.getSourceResId() == R.raw.intro) {
				return player;
			}
		}
		return null;
	}

	private static boolean reading(MediaPlayer player, QbookMainActivity main, int audioAsset) {
		// The expected source is the content URI of the book path with the asset id as a query,
		// e.g. ?id=31. Both playing and a matching source are required.
		Uri audio = Uri.parse("content://" + main.getPackageName() + main.getBook().getBookPath() + "?id=" + audioAsset);
		return player.isPlaying() && audio.equals(shadowOf(player).getSourceUri());
	}

	private static Button stopButton(QbookMainActivity main) {
		ViewGroup root = (ViewGroup) main.getWindow().getDecorView();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Button) {
				return (Button) root.getChildAt(i);
			}
		}
		return null;
	}

	private Uri viewed() {
		Intent started = shadowOf(app).getNextStartedActivity();
		// Fails the test unless the started activity was a VIEW intent, then returns its data URI.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getData();
	}

	private void listen(Context context, String action) {
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(action));
	}

	/** Lets time pass as Android would, drawing frames so the pager's scrolls run. */
	private static void run(QbookMainActivity main, long millis) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Each 50 ms step idles and then calls computeScroll, which advances the pager's scroller
		// as a drawn frame would. For example, 700 ms gives 14 steps; times that are not multiples
		// of 50 round up.
		for (long done = 0; done < millis; done += 50) {
			Host.idle(50);
			pager.computeScroll();
		}
	}

	private static void runUntil(QbookMainActivity main, long millis, BooleanSupplier condition) {
		// The condition is checked before any time passes, so a condition already true costs
		// nothing. With 15000 ms, at most 300 steps run before the assertion fails.
		for (long done = 0; !condition.getAsBoolean(); done += 50) {
			assertTrue("not within " + millis + " ms", done < millis);
			run(main, 50);
		}
	}

	private static int background(View view) {
		// Works only for plain colour backgrounds; any other drawable makes the cast throw.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** The low-res thumb: the only plain ImageView a page holds. */
	private static List<ImageView> lowRes(View page) {
		List<ImageView> found = new ArrayList<>();
		for (ImageView view : all(page, ImageView.class)) {
			// The exact class test leaves out every ImageView subclass.
			if (view.getClass() == ImageView.class) {
				found.add(view);
			}
		}
		return found;
	}

	/**
	 * Walks the tree depth-first, checking the given view before its children, so the root itself
	 * is counted when it matches.
	 */
	private static <T extends View> List<T> all(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
