/*
 * Shows one page's text element as styled, clickable spannable text and highlights words in step
 * with the page's narration. The constructor takes the text and audio assets and word timings from
 * the element, builds every span in initView, and registers one local broadcast receiver for
 * several page and auto-play actions. When auto-play is on for this page, it posts delayed start
 * and highlight tasks on the UI thread. Playback goes through startTextAudioAnimation, which
 * resets the shared foreground MediaPlayer, points it at the book's content URI or the user's
 * recording, and prepares it so onPrepared can choose auto-play, partial-range or full playback.
 * Highlight runnables are kept in tasks so they can be cancelled, and per-word spans kept in spans
 * so clearSpans can remove them.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.Font;
import com.welbebex.android.qbook.content.ParagraphAttribute;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextAttribute;
import com.welbebex.android.qbook.content.TextTiming;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * AudioTextView displays the content of the main text field. The highlighting
 * of text timings is also handled here.
 *
 */
public class AudioTextView extends TextView implements Constants,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, QBookNotifications {
	private static final String TAG = "AudioTextView";
	/**
	 * Turned into a string once when the class loads; initView replaces each occurrence of it in
	 * the text asset with a newline before the text is shown.
	 */
	private static final byte[] lineSeparatorBytes = { (byte) 0xE2, (byte) 0x80,
			(byte) 0xA8 };
	private static final String lineSeparator = new String(lineSeparatorBytes);
	/**
	 * Static cache shared by every instance and keyed by font name. Only a typeface loaded from
	 * the font's own file name is stored, so fonts that need a fallback are resolved again for
	 * each attribute.
	 */
	private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();
	/**
	 * Hints read by getTextTimingTask: START leaves the current highlight in place, MIDDLE and END
	 * first remove it, and END also stops audio and broadcasts that the text block finished.
	 */
	public static int POSITION_HINT_START = 1;
	public static int POSITION_HINT_MIDDLE = 2;
	public static int POSITION_HINT_END = 3;
	/**
	 * Per-word highlight spans registered through AddSpan; clearSpans removes each from
	 * spannableText and empties the list.
	 */
	private final List<CharacterStyle> spans = new ArrayList<CharacterStyle>();
	/**
	 * Created by the runnable posted in the constructor, so it stays null until that runnable has
	 * run on the UI thread.
	 */
	private Handler guiThreadHandler = null;
	private Asset textAsset = null;
	private Asset audioAsset = null;
	private String bookPath = null;
	/**
	 * Word timings: location and length are character offsets into the text, while start and
	 * duration are in seconds, since the code multiplies them by 1000 for milliseconds.
	 */
	private List<TextTiming> textTimings = null;
	private List<SubText> subTexts = null;
	/**
	 * Set from outside; getTextTimingTask indexes it with currentIndex when highlighting spelled
	 * parts of a word.
	 */
	private List<SubText> subTextsClickedWord = null;
	private int numTimings = 0;
	private Context currentContext = null;
	/**
	 * One shared span. Setting an attached span again moves it, so this span marks at most one
	 * range at a time.
	 */
	private final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
			getResources().getColor(R.color.highlightcolor));
	private final boolean canAutoPlay;
	/**
	 * Start of the first timing, or 0 when there are none; full playback seeks here before
	 * starting.
	 */
	private double startTiming = 0;
	/**
	 * Created lazily by the task getters and set back to null by stopTextAnimationTasks, which
	 * then starts a fresh list on the next call.
	 */
	private ArrayList<Runnable> tasks = null;
	/**
	 * Highlight and start runnables posted by the receiver; they are kept so a later broadcast can
	 * cancel them.
	 */
	private Runnable autoPlayRunnableHighlight;
	private Runnable autoPlayRunnableHighlightStart;
	/**
	 * Runnables posted from the constructor's UI-thread runnable, kept separately for the same
	 * reason.
	 */
	private Runnable autoPlayRunnable;
	private Runnable autoPlayRunnableStart;
	
	/**
	 * Recomputed in the constructor and at each startTextAudioAnimation from the narration
	 * preference and the recording file.
	 */
	private boolean playOriginalAudio = true;
	private Spannable spannableText = null;
	/**
	 * Partial-range state set by playAudioFrom and used up once in onPrepared.
	 */
	private boolean isPlayingPartial = false;
	private TextTiming partialStartWord = null;
	private TextTiming partialEndWord = null;
	private ForegroundColorSpan foregroundColorSpanPartial = null;
	/**
	 * Sum of all timing durations in seconds; onPrepared uses its own local of the same name
	 * instead.
	 */
	private double totalDuration = 0;
	/**
	 * Offset added to sub-text locations when a spelled word's parts are highlighted.
	 */
	private int parentWordStartLocation = 0;

	/**
	 * One clickable span per timing, in timing order; the receiver stops spelling on each of them
	 * when auto-play is on.
	 */
	private List<ClickableWordsSpan> listClickableWordsSpan;

	private final BroadcastReceiver broadcastReceiver;

	/**
	 * The app's package name, used as the authority of the audio content URI.
	 */
	private final String authority;
	/**
	 * This view's page; broadcasts are ignored unless the activity's current page matches it.
	 */
	private final int pageNumber;

	public void setIsPlayingPartial(boolean playingPartial) {
		isPlayingPartial = playingPartial;
	}

	/**
	 * Null-checked, unlike onDetachedFromWindow, so it can be called even if the manager is
	 * missing.
	 */
	public void unregisterBroadcastReceivers() {
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(currentContext);
		if (manager != null && broadcastReceiver != null) {
			manager.unregisterReceiver(broadcastReceiver);
		}
	}

	public QbookMainActivity getActivity() {
		return (QbookMainActivity) getContext();
	}

	/**
	 * The context is cast to Activity and QbookMainActivity, so it must be one. initView needs
	 * textAsset and textTimings already set, and guiThreadHandler only exists once the posted UI
	 * runnable has run.
	 */
	public AudioTextView(final Context context, Element element,
			boolean aCanAutoPlay, boolean autoPlay) {
		super(context);
		currentContext = context;
		canAutoPlay = true;
		listClickableWordsSpan = new ArrayList<ClickableWordsSpan>();

		authority = context.getPackageName();

		bookPath = element.getPage().getBook().getBookPath();
		pageNumber = element.getPage().getPageNr();

		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.BLACK);
		setMovementMethod(new QLinkMovementMethod(this));
		setHighlightColor(Color.TRANSPARENT);

		playOriginalAudio = this.checkPlayOrginalAudio();

		// When several assets share a type prefix, the last one wins; assets with a null type are
		// skipped.
		for (Iterator<Asset> i = element.getAssets().iterator(); i.hasNext();) {
			Asset asset = i.next();
			if ((asset.getType() != null) && asset.getType().startsWith("text")) {
				textAsset = asset;
			} else if ((asset.getType() != null)
					&& asset.getType().startsWith("audio")) {
				audioAsset = asset;
			}
		}
		textTimings = element.getTextTimings();
		subTexts = element.getSubTexts();
		numTimings = textTimings.size();
		if (numTimings > 0) {
			TextTiming textItem = textTimings.get(0);
			startTiming = textItem.getStart();
		}
		// Example: durations 0.4, 0.6 and 1.0 give a totalDuration of 2.0 seconds.
		totalDuration = 0;
		for (TextTiming timing : textTimings) {
			totalDuration += timing.getDuration();
		}

		initView();

		// Every action is handled here. When auto-play is on, any broadcast for this page first
		// stops spelling on all clickable words.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {

				int activityPageNumber = ((QbookMainActivity) currentContext)
						.getCurrentPageNumber();
				if (pageNumber == activityPageNumber) {
					boolean isAutoPlay = ((QbookMainActivity) currentContext)
							.getIsAutoPlay();
					if (isAutoPlay) {
						if (listClickableWordsSpan != null) {
							for (ClickableWordsSpan w : listClickableWordsSpan) {
								w.stopSppelling();
							}
						}
					}
					String action = intent.getAction();
					// Cancels pending highlight tasks and removes the shared span but leaves the
					// player alone, because startTextAudioAnimation sends this just before it sets
					// up its own playback.
					if (AUDIO_VIEW_WILL_START_PLAYING == action) {
						Log.i(TAG, "AUDIO_VIEW_WILL_START_PLAYING");
						stopTextAnimation();
					} else if (PAGE_CHANGED == action
							|| AUTO_PLAY_TURNED_ON == action) {
						stopTextAnimation();
						stopTextAnimationTasks();
						stopTextAudioAnimation();
						int currentPageNumber = intent.getIntExtra(
								PAGE_NUMBER, 0);
						Log.i(TAG, action + " page " + pageNumber
								+ " currentPage " + currentPageNumber);
						Log.i(TAG, "canAutoPlay: " + canAutoPlay
								+ " isAutoPlay: " + isAutoPlay);
						if (canAutoPlay && isAutoPlay
								&& pageNumber == currentPageNumber) {
							Log.i(TAG, action + ": will be handled on page "
									+ pageNumber);
							autoPlayRunnable = getDelayedStartTask();
							guiThreadHandler.postDelayed(autoPlayRunnable, 1000);
						}
						if (isAutoPlay) {
							Log.d(TAG, "Setting delayedHighlight: " + action);
							// Drops the previously posted highlight runnable so two fades cannot
							// be pending at once.
							if (autoPlayRunnableHighlight != null) {
								guiThreadHandler
										.removeCallbacks(autoPlayRunnableHighlight);
							}
							autoPlayRunnableHighlight = getDelayedHighlightText();
							guiThreadHandler.postDelayed(
									autoPlayRunnableHighlight, 1000);
						}
					} else if (AUTO_PLAY_TURNED_OFF == action) {
						if (guiThreadHandler != null && autoPlayRunnable != null) {
							guiThreadHandler.removeCallbacks(autoPlayRunnable);
						}
						if (guiThreadHandler != null
								&& autoPlayRunnableHighlight != null) {
							guiThreadHandler
									.removeCallbacks(autoPlayRunnableHighlight);
						}
						guiThreadHandler
								.removeCallbacks(autoPlayRunnableHighlightStart);
						guiThreadHandler.removeCallbacks(autoPlayRunnableStart);
						Log.d(TAG, "AUTO_PLAY_TURNED_OFF");
						clearSpans();
						stopTextAudioAnimation();
					} else if (!isAutoPlay) {
						clearSpans();
						stopTextAudioAnimation();
					}
				}
			}
		};

		// The same receiver is registered under seven filters, so each listed action reaches
		// onReceive.
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(context);

		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				TEXT_BLOCK_FINISHED_PLAYING));
		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				PAGE_IS_CHANGING));

		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				AUDIO_VIEW_WILL_START_PLAYING));

		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				USER_TAPPED_ON_SCREEN));

		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				AUTO_PLAY_TURNED_OFF));

		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				AUTO_PLAY_TURNED_ON));

		manager.registerReceiver(broadcastReceiver, new IntentFilter(
				PAGE_CHANGED));

		// preparing the handler if we need it
		final Activity activity = (Activity) context;
		// new Handler() binds to the calling thread's looper, so it is created inside
		// runOnUiThread. The start and highlight tasks are both posted with the same 1000 ms
		// delay.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Boolean isAutoPlay = ((QbookMainActivity) activity)
						.getIsAutoPlay();
				guiThreadHandler = new Handler();
				// check only if autoPlay is active and canAutoPlay is true
				if (canAutoPlay && isAutoPlay) {
					int activityPageNumber = ((QbookMainActivity) currentContext)
							.getCurrentPageNumber();
					if (pageNumber == activityPageNumber) {
						// setup the delays
						autoPlayRunnableHighlightStart = getDelayedHighlightText();
						autoPlayRunnableStart = getDelayedStartTask();
						guiThreadHandler.postDelayed(autoPlayRunnableStart, 1000);
						guiThreadHandler.postDelayed(autoPlayRunnableHighlightStart,
								1000);
					}
				}
			}

		});
	}

	/**
	 * Span order: clickable word spans first, then a font span and a color span for each text
	 * attribute, then one alignment span per paragraph attribute.
	 */
	private void initView() {
		String text = textAsset.getText();
		text = text.replace(lineSeparator, "\n");// replacing weird separator to
											// newline
		Log.e(TAG, "Text:" + text + " len:" + text.length());
		// BufferType.SPANNABLE lets getText be cast to Spannable; the result is kept in
		// spannableText for clearSpans.
		setText(text, TextView.BufferType.SPANNABLE);
		spannableText = (Spannable) getText();
		// Make clickable words
		for (Iterator<TextTiming> i = textTimings.iterator(); i.hasNext();) {
			TextTiming t = i.next();
			int start = t.getLocation();
			int end = t.getLocation() + t.getLength();
			SubText curr = null;
			// Picks the first sub-text with the same name and location as the timing, or leaves
			// curr null when none matches.
			for (Iterator<SubText> ii = subTexts.iterator(); ii.hasNext();) {
				SubText currSubText = ii.next();
				if (currSubText.getName().equals(t.getName())
						&& currSubText.getLocation() == t.getLocation()) {
					curr = currSubText;
					break;
				}
			}

			// create clickable span for each word
			ClickableWordsSpan clickableSpan = new ClickableWordsSpan(t, curr);
			spannableText.setSpan(clickableSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			listClickableWordsSpan.add(clickableSpan);
		}

		// set font to paragraph
		for (Iterator<TextAttribute> i = textAsset.getTextAttributes()
				.iterator(); i.hasNext();) {
			TextAttribute t = i.next();
			Font font = t.getFont();
			String fontName = font.getFontname();
			String file_name = font.getFilename();
			// Resolution order: cache, the font file name as given, the same name under the
			// expansion save path, bundled times.ttf or timesbd.ttf chosen by a "Bold" suffix,
			// then the platform default or bold default.
			Typeface typeface = typefaces.get(fontName);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromFile(file_name);
				} catch (Exception e) {
					Log.e(TAG, "Typeface.createFromFile " + fontName
							+ " error: " + e.getMessage());
				}
				if (typeface != null) {
					typefaces.put(fontName, typeface);
				}
			}
			if (typeface == null) {
				String fontFolder = Helpers
						.getSaveFilePath(currentContext);
				String path = fontFolder + "/" + file_name;
				try {
					typeface = Typeface.createFromFile(path);
				} catch (Exception e) {
					Log.e(TAG, "Typeface.createFromFile " + fontName
							+ " error: " + e.getMessage());
				}
			}
			if (typeface == null) {
				try {
					Log.w(TAG, "Typeface " + font.getFontname()
							+ " was not found in DB.");
					if (fontName.endsWith("Bold")) {
						typeface = Typeface.createFromAsset(
								currentContext.getAssets(), "timesbd.ttf");
					} else {
						typeface = Typeface.createFromAsset(
								currentContext.getAssets(), "times.ttf");
					}
					if (typeface != null) {
						Log.w(TAG, "Typeface " + fontName
								+ " created from System");
					}
				} catch (Exception e) {
					Log.w(TAG,
							"Typeface times could not be created. Please include times.ttf and timesbd.ttf in your assets folder");
				}
			}
			if (typeface == null) {
				Log.w(TAG, "Typeface " + fontName
						+ " could not created from system.");

				if (fontName.endsWith("Bold")) {
					typeface = Typeface.DEFAULT_BOLD;
				} else {
					typeface = Typeface.DEFAULT;
				}
				Log.w(TAG, "Default Type face is used");
			}

			// Display metrics are read again for every text attribute.
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)currentContext.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// Example: a font size of 24 on a 1080×1920 screen gives 24*1080/768 = 33 after
			// integer division. The cast truncates the size first, so 24.9 also becomes 24.
			int shorterScreenSide = metrics.widthPixels;
			if (metrics.widthPixels > metrics.heightPixels) {
				shorterScreenSide = metrics.heightPixels;
			}

			// font size is scaled from a 768 pixel reference to the shorter screen side
			FontSpan fontSpan = new FontSpan(fontName, typeface,
					(int) t.getFontSize()*shorterScreenSide/768);

			// set font color of paragraph
			int textColor = t.getTextColor();
			// Per-attribute color; this local hides the shared highlight field of the same name.
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
					textColor);

			int start = t.getLocation();
			int end = t.getLocation() + t.getLength();
			spannableText.setSpan(fontSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannableText.setSpan(foregroundColorSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Highlight Clickable words that are SIGNVIDEO
			for (ClickableWordsSpan w : listClickableWordsSpan) {
				TextTiming timming = w.getTextTiming();
				if (timming.getCommand().toLowerCase().startsWith("play")) {
					ForegroundColorSpan foregroundSignVideo = new ForegroundColorSpan(
							Color.rgb(248, 135, 204));
					spannableText
							.setSpan(foregroundSignVideo, timming
									.getLocation(), timming.getLocation()
									+ timming.getLength(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		// /////// Set Alignment of paragraph
		for (Iterator<ParagraphAttribute> i = textAsset.getParagraphAttributes()
				.iterator(); i.hasNext();) {
			ParagraphAttribute t = i.next();
			int start = t.getLocation();
			int end = t.getLocation() + t.getLength();

			// Only the CENTER code centres; any other alignment code falls back to ALIGN_NORMAL.
			if (t.getAlignment() == ParagraphAttribute.ALIGNEMNT.CENTER.getCode()) {
				final AlignmentSpan alignmentSpan = new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_CENTER);
				spannableText.setSpan(alignmentSpan, start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// According to the documentation Alignment Left does not exist
				final AlignmentSpan alignmentSpan = new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_NORMAL);
				spannableText.setSpan(alignmentSpan, start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
	}

	public void setSubTextsClickedWord(List<SubText> subTexts) {
		subTextsClickedWord = subTexts;
	}

	/**
	 * Shorthand for a plain word highlight: not spelling, index 0.
	 */
	public Runnable getTextTimingTask(final TextTiming timing,
			final int positionHint) {
		return getTextTimingTask(timing, positionHint, false, 0);
	}

	/**
	 * The runnable allows the activity to stop again and removes the given span. Adding it to
	 * tasks lets stopTextAnimationTasks cancel it if it was posted on guiThreadHandler.
	 */
	public Runnable removeTextTimingTask(
			final ForegroundColorSpan foregroundColorSpan) {
		if (tasks == null) {
			tasks = new ArrayList<Runnable>();
		}
		Runnable runnable = new Runnable() {
			public void run() {
				((QbookMainActivity) getContext())
						.setCanStop(true);
				Spannable spannableText = (Spannable) getText();
				spannableText.removeSpan(foregroundColorSpan);
				Log.d(TAG, "Removing Span: " + getText());
			}
		};
		tasks.add(runnable);// adding Runnable to tasks for removing later
		return runnable;
	}

	public void setParentWordStartLocation(int wordStartLocation) {
		parentWordStartLocation = wordStartLocation;
	}

	/**
	 * For END the timing is never read, so null is accepted. When spelling with currentIndex above
	 * 0, the range comes from the sub-text. Example: parentWordStartLocation 10 with a sub-text at
	 * 2 of length 1 highlights 12 to 13. Index 0 highlights the whole timing range.
	 */
	public Runnable getTextTimingTask(final TextTiming timing,
			final int positionHint, final boolean isSpeling,
			final int currentIndex) {
		if (tasks == null) {
			tasks = new ArrayList<Runnable>();
		}
		Runnable runnable = new Runnable() {
			public void run() {
				Spannable spannableText = (Spannable) getText();
				if (positionHint > POSITION_HINT_START) {
					spannableText.removeSpan(foregroundColorSpan);
				}
				if (positionHint == POSITION_HINT_END) {
					stopTextAudioAnimation();
					Intent intent = new Intent(
							TEXT_BLOCK_FINISHED_PLAYING);
					intent.putExtra(PAGE_NUMBER,
							pageNumber);
					LocalBroadcastManager.getInstance(getContext())
							.sendBroadcast(intent);
				} else {
					int location = timing.getLocation();
					int length = timing.getLength();
					int end = location + length;
					if (isSpeling && currentIndex > 0) {
						SubText subText = subTextsClickedWord
								.get(currentIndex);
						location = parentWordStartLocation
								+ subText.getLocation();
						end = location + subText.getLength();
						Log.d(TAG, "Highlight children: Location: " + location
								+ " end: " + end);
					}

					spannableText.setSpan(foregroundColorSpan, location, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		};
		tasks.add(runnable);// adding Runnable to tasks for removing later
		return runnable;
	}

	/**
	 * Passes this view as the prepared listener, so playback continues in onPrepared.
	 */
	public Runnable getDelayedStartTask() {
		Runnable runnable = new Runnable() {
			public void run() {
				Log.i(TAG, "Animation will start on page " + pageNumber);
				startTextAudioAnimation(AudioTextView.this);
			}
		};
		return runnable;
	}

	/**
	 * Every word is highlighted at once, and each span is removed when its word ends. Example:
	 * start 1.25 s with duration 0.5 s gives removal after 1750 ms. Each span is also registered
	 * through AddSpan so clearSpans can remove it before its timer fires.
	 */
	public void highlightAndFadeText() {
		Log.d(TAG, "Setting up highlight tasks for text: " + getText());

		Spannable spannableText = (Spannable) getText();

		// an inner class handler to destroy the spans
		Handler audioTextHandler = new Handler();

		for (int i = 0; i < numTimings; i++) {
			TextTiming textItem = textTimings.get(i);
			// create a new span for every timing so that every text is animated
			// individually
			ForegroundColorSpan wordSpan = new ForegroundColorSpan(
					getResources().getColor(R.color.highlightcolor));
			this.AddSpan(wordSpan);
			spannableText.setSpan(wordSpan, textItem.getLocation(),
					(textItem.getLocation() + textItem.getLength()),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Posted on a local handler, not on guiThreadHandler.
			audioTextHandler.postDelayed(
					removeTextTimingTask(wordSpan),
					(int) Math.round((textItem.getStart() + textItem
							.getDuration()) * 1000));
		}
	}

	public Runnable getDelayedHighlightText() {
		Runnable runnable = new Runnable() {
			public void run() {
				Log.i(TAG, "Animation will start on page " + pageNumber);
				highlightAndFadeText();
			}
		};
		return runnable;
	}

	/**
	 * Auto-play is checked before partial playback, so playAudioFrom's range is used only when
	 * auto-play is off.
	 */
	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {

		int totalDuration = 0;

		Boolean isAutoPlay = ((QbookMainActivity) currentContext)
				.getIsAutoPlay();
		if (isAutoPlay) {
			// The activity's page duration is passed straight to postDelayed as milliseconds for
			// the END task.
			totalDuration = ((QbookMainActivity) currentContext)
					.getCurrentPageDuration();

			guiThreadHandler.postDelayed(
					getTextTimingTask(null, POSITION_HINT_END), totalDuration);

			mediaPlayer.start();
			Log.i(TAG, "Play Audio: mediaPlayer");
		} else if (isPlayingPartial) {
			// Cleared before seeking so a later prepare does not repeat the range.
			isPlayingPartial = false;

			// Example: a start word at 2.0 s and an end word at 3.5 s lasting 0.5 s give 2.0 s, so
			// the player seeks to 2000 ms and END fires 2000 ms after the seek completes.
			final double postEndTiming = partialEndWord.getStart()
					+ partialEndWord.getDuration() - partialStartWord.getStart();

			mediaPlayer.seekTo((int) Math
					.round(partialStartWord.getStart() * 1000));
			mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				public void onSeekComplete(MediaPlayer mp) {

					// The one-shot seek listener removes itself so later seeks do not restart
					// playback.
					mediaPlayer.setOnSeekCompleteListener(null);
					mediaPlayer.start();
					((QbookMainActivity) getContext())
							.setCanStop(true);
					Log.i(TAG, "Play Audio: mediaPlayer");
					guiThreadHandler.postDelayed(getTextTimingTask(null,
							POSITION_HINT_END),
							Math.round(postEndTiming * 1000));
				}
			});

		} else {

			// Original audio seeks to the first timing. The user's recording has no timings, so
			// the shared span highlights the whole text until onCompletion removes it.
			if (playOriginalAudio) {
				// play audio
				mediaPlayer.setOnCompletionListener(this);
				int seekMsec = (int) Math.round(startTiming * 1000);
				mediaPlayer.seekTo(seekMsec);// first seek to start timing
			} else {
				mediaPlayer.setOnCompletionListener(this);
				Spannable spannableText = (Spannable) getText();

				spannableText.setSpan(foregroundColorSpan, 0,
						spannableText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			try {
				// The player is already prepared here, so it is started; this view stays the
				// prepared listener.
				mediaPlayer.setOnPreparedListener(this);// then start
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only executes when autoPlay is turned off
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.setOnInfoListener(null);
		// Removes the shared highlight, such as the whole-text span from recording playback; this
		// listener is set only in the last branch of onPrepared.
		Spannable spannableText = (Spannable) getText();
		spannableText.removeSpan(foregroundColorSpan);
	}

	/**
	 * Cancels queued tasks first, then removes spans.
	 */
	private void stopTextAnimation() {
		stopTextAnimationTasks();
		removeScaleSpan();
		removeForegroundColorSpan();
	}

	/**
	 * Removes callbacks only from guiThreadHandler, which must exist whenever tasks is non-null.
	 */
	private void stopTextAnimationTasks() {
		if (tasks != null) {
			for (Runnable runnable : tasks) {
				guiThreadHandler.removeCallbacks(runnable);
			}
			tasks = null;
		}
	}

	private void removeScaleSpan() {
		Spannable spannableText = (Spannable) getText();
	}

	private void removeForegroundColorSpan() {
		Spannable spannableText = (Spannable) getText();
		spannableText.removeSpan(foregroundColorSpan);
	}

	// ///////////////// Audio text animation handling ///////////
	private void stopTextAudioAnimation(boolean shouldRemoveTextAnimation) {
		if (shouldRemoveTextAnimation) {
			stopTextAnimation();
		}
		MediaPlayer mediaPlayer = AudioPlayer.getSharedForegroundPlayer();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(null);
		}
	}

	// ///////////////// Audio text animation handling ///////////
	public void playAudioFrom(TextTiming startWord, TextTiming endWord) {
		partialStartWord = startWord;
		partialEndWord = endWord;
		isPlayingPartial = true;
		startTextAudioAnimation(this);
	}

	/**
	 * Works on spannableText from initView, so it relies on that text still being the view's text.
	 */
	public void clearSpans() {
		for (CharacterStyle span : spans) {
			spannableText.removeSpan(span);
		}
		spans.clear();
	}

	public void stopTextAudioAnimation() {
		stopTextAudioAnimation(true);
	}

	/**
	 * Uses the element's own audio asset without forcing it.
	 */
	public void startTextAudioAnimation(MediaPlayer.OnPreparedListener onPrepared) {
		startTextAudioAnimation(onPrepared, audioAsset.getId(), false);
	}

	/**
	 * Clears per-word spans and stops current audio and tasks before loading. forcePlay uses the
	 * content URI even when the user's recording would be chosen.
	 */
	public void startTextAudioAnimation(MediaPlayer.OnPreparedListener onPrepared, int assetId, boolean forcePlay) {
		Log.d(TAG, "content://" + authority + bookPath + "?id="
				+ assetId);
		clearSpans();
		stopTextAudioAnimation();
		Uri audioUri;
		playOriginalAudio = this.checkPlayOrginalAudio();
		if ((playOriginalAudio) || forcePlay) {
			audioUri = Uri.parse("content://" + authority
					+ bookPath + "?id=" + assetId);

		} else {
			audioUri = Uri.fromFile(getRecordedAudioFile());
		}

		MediaPlayer mediaPlayer = AudioPlayer.getSharedForegroundPlayer();

		if (mediaPlayer != null) {
			try {
				Intent intent = new Intent(
						AUDIO_VIEW_WILL_START_PLAYING);
				intent.putExtra("message", "This is my message!");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
						intent);
				// prepare() is synchronous. If it throws, the exception is printed and the player
				// is left reset without a source; setCanStop(false) runs only after a successful
				// prepare.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(getContext(), audioUri);
				mediaPlayer.setOnPreparedListener(onPrepared);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				((QbookMainActivity) getContext())
						.setCanStop(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The result is true unless USE_MY_NARRATION is set and the recording file for this page and
	 * language exists.
	 */
	private boolean checkPlayOrginalAudio() {
		// First determine whether we play Soundbook's audio or the user's
		// recorded audio
		boolean playOriginalAudio = !PreferenceManager
				.getDefaultSharedPreferences(getContext()).getBoolean(
						USE_MY_NARRATION,
						false);
		if (!playOriginalAudio) {// check if we have any user recordings
			File recording_file = getRecordedAudioFile();
			if (recording_file.exists()) {
				playOriginalAudio = false;
			} else {
				playOriginalAudio = true;
			}
		}
		return playOriginalAudio;
	}

	/**
	 * The path is external storage plus ANDROID_DATA_DIR and the package name. The file name is
	 * the prefix, the language (default "en"), "_", the page number and the extension; for
	 * example, language "de" on page 5 gives prefix + "de_5" + extension.
	 */
	private File getRecordedAudioFile() {
		File path = Environment.getExternalStorageDirectory();
		String packageName = getContext().getPackageName();
		String checkPath = path.getAbsolutePath() + ANDROID_DATA_DIR
				+ File.separatorChar + packageName;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext().getApplicationContext());
		String currentLanguage = prefs.getString(
				CURRENT_LANGUAGE, "en");

		File output_dir = new File(checkPath);
		File recording_file = new File(output_dir, RECORDING_FILE_PREFIX
				+ currentLanguage + "_" + pageNumber + RECORDING_FILE_EXTENSION);
		Log.d("getRecordingAudioFile", "Audio-FileName-Playing: "
				+ RECORDING_FILE_PREFIX + currentLanguage + "_" + pageNumber + RECORDING_FILE_EXTENSION);
		return recording_file;
	}
	

	/**
	 * Unregisters the receiver and stops the shared player if it is playing, but does not reset
	 * it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// unregister broadcast receivers
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(getContext());
		manager.unregisterReceiver(broadcastReceiver);

		// aggressively clear all sound
		MediaPlayer audioPlayer = AudioPlayer.getSharedForegroundPlayer();
		if (audioPlayer.isPlaying()) {
			audioPlayer.stop();
		}
	}

	public Spannable getSpannableText() {
		return spannableText;
	}

	public List<TextTiming> getTimmings() {
		return textTimings;
	}

	/**
	 * Registers a span for removal by clearSpans; it does not attach the span to the text.
	 */
	public void AddSpan(CharacterStyle span) {
		spans.add(span);
	}
}
