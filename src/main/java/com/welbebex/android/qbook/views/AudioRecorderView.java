/*
 * Records microphone audio to a file named by language and page, and shows two bar meters on a
 * translucent surface above the window: live amplitude with a decaying peak marker, and elapsed
 * time out of 60 seconds. Recording starts in the constructor. A CountDownTimer ticking every 50
 * ms moves the bar edges and notifies a paint thread. surfaceCreated starts that thread, which
 * draws once per notification while holding the holder's monitor. When the timer runs out the
 * activity finishes, and surfaceDestroyed stops the timer and recorder and joins the paint thread.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.activities.QbookMainActivity;

import java.io.File;

@SuppressLint("ViewConstructor")
public class AudioRecorderView extends SurfaceView implements Constants, SurfaceHolder.Callback,
		Runnable {

	private static final String TAG = "AudioRecorderView";

	private final int pageNumber;

	private final SurfaceHolder holder;

	private boolean running = false;
	private Thread paintThread = null;

	private int height = 0;
	private int width = 0;

	private float peak = 0;

	private final Paint borderStroke;
	private final Paint backgroundFill;
	private final Paint amplitudeFill;
	private final Paint maxAmplitudeFill;
	private final Paint scaleStroke;
	private final Paint elapsedTimeFill;

	private final Path amplitudeScalePath;

	private final RectF amplitudeInstrumentRect;
	private final RectF elapsedTimeInstrumentRect;

	private final RectF maxAmplitudeIndicatorRect;
	private final RectF maxAmplitudeRect;
	private final RectF amplitudeRect;
	private final RectF elapsedTimeRect;

	private float scaleWidth;
	private float instrumentWidth;
	private float elapsedTimeRectValue;

	private final MediaRecorder recorder;
	private final CountDownTimer countDownTimer;

	/**
	 * Sets both the timer's length and the full-scale value of the elapsed-time bar.
	 */
	private static int MAX_RECORDING_MILLIS = 60 * 1000;

	public AudioRecorderView(Context context, int pageNumber) {
		super(context);

		// Together with the translucent format, drawing on top lets the cleared parts of each
		// frame show whatever lies behind the surface.
		setZOrderOnTop(true);
		final Activity activity = (Activity) context;

		this.pageNumber = pageNumber;

		// create surface caches
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);

		// initialize paints
		borderStroke = new Paint();
		scaleStroke = new Paint();
		backgroundFill = new Paint();
		amplitudeFill = new Paint();
		maxAmplitudeFill = new Paint();
		elapsedTimeFill = new Paint();

		// scale path
		amplitudeScalePath = new Path();

		// instrument rects
		amplitudeInstrumentRect = new RectF();
		elapsedTimeInstrumentRect = new RectF();

		// define scale
		elapsedTimeRect = new RectF();

		// define max amplitude indicator
		maxAmplitudeIndicatorRect = new RectF();

		// define max amplitude scale
		maxAmplitudeRect = new RectF();

		// define amplitude scale
		amplitudeRect = new RectF();

		initPaints();

		File file = getRecordingAudioFile();
		recorder = new MediaRecorder();
		boolean recording = false;

		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setAudioSamplingRate(RECORDING_AUDIO_SAMPLE_RATE);
			recorder.setAudioEncodingBitRate(RECORDING_AUDIO_ENCODING_BITRATE);
			recorder.setOutputFormat(RECORDING_OUTPUT_FORMAT);
			recorder.setAudioEncoder(RECORDING_AUDIO_ENCODER);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			recording = true;

			((QbookMainActivity) getContext()).setCanStop(true);
			Log.i("KIWA_I", "Set Can Stop True 3");

		} catch (Exception e) {
			// On failure the view still shows, but the timer does not start, so getMaxAmplitude is
			// never read from a recorder that never started.
			Log.e(TAG, "Error: " + e.getMessage());
		}

		this.countDownTimer = new CountDownTimer(MAX_RECORDING_MILLIS, 50) {
			public void onTick(long millisUntilFinished) {
				boolean paintRequired = false;

				// The edge is left plus the elapsed share of the width: with left 7, width 579 and
				// 30000 ms gone, it is 7 + 30000 * 579 / 60000 = 296.5, rounded to 297. Before
				// initInstruments runs, the width is 0 and the edge never moves.
				elapsedTimeRectValue = Math.round(elapsedTimeRect.left
						+ ((MAX_RECORDING_MILLIS - millisUntilFinished) * instrumentWidth)
						/ MAX_RECORDING_MILLIS);

				// Painting, and reading the amplitude, happens only on ticks where the time bar
				// grows by at least a pixel.
				if (elapsedTimeRectValue > elapsedTimeRect.right) {
					elapsedTimeRect.right = elapsedTimeRectValue;
					paintRequired = true;
				}

				if (paintRequired) {
					// getMaxAmplitude is divided by 32768 to give a 0 to 1 level, which is clamped
					// to 0.02 to 0.9. The peak jumps to 1.1 times a higher level and otherwise
					// falls by a tenth of the gap: peak 0.5 with level 0.2 becomes 0.5 - 0.3 * 0.1
					// = 0.47.
					float amplitude = recorder.getMaxAmplitude() / 32768.0f;
					if (amplitude < 0.02f) {
						amplitude = 0.02f;
					} else if (amplitude > 0.9f) {
						amplitude = 0.9f;
					}
					peak = (amplitude * 1.1f > peak) ? amplitude * 1.1f : peak - (peak - amplitude)
							* 0.1f;

					// scaleWidth is a fiftieth of instrumentWidth, so the bars snap to whole steps
					// of the 50-step scale (level 0.3 gives 15 steps). The indicator is one step
					// wide and ends at the peak edge.
					int steps = Math.round((instrumentWidth * peak) / scaleWidth);
					maxAmplitudeRect.right = Math.round(maxAmplitudeRect.left + (steps * scaleWidth));
					maxAmplitudeIndicatorRect.right = maxAmplitudeRect.right;
					maxAmplitudeIndicatorRect.left = maxAmplitudeRect.right - scaleWidth;
					steps = Math.round((instrumentWidth * amplitude) / scaleWidth);
					amplitudeRect.right = Math.round(amplitudeRect.left + (steps * scaleWidth));
					paintNotifcation();
				}
			}

			public void onFinish() {
				running = false;
				activity.finish();
			}
		};

		// The timer, and so every getMaxAmplitude call, runs only if recording started.
		if (recording)
			countDownTimer.start();
	}

	@Override
	public void run() {
		// The loop holds the holder's monitor while drawing; the wait releases it so the timer's
		// notify can get in.
		while (running) {
			synchronized (holder) {
				if (holder != null && holder.getSurface().isValid()) {
					Canvas canvas = holder.lockCanvas();

					if (canvas != null) {
						if (width > 0 && height > 0) {
							
							// CLEAR wipes the previous frame to full transparency before the
							// instruments are redrawn, from background fill to border.
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

							canvas.drawRoundRect(amplitudeInstrumentRect, 4, 4, backgroundFill);
							canvas.drawRect(maxAmplitudeRect, maxAmplitudeFill);
							canvas.drawRect(amplitudeRect, amplitudeFill);
							canvas.drawRect(maxAmplitudeIndicatorRect, amplitudeFill);
							canvas.drawPath(amplitudeScalePath, scaleStroke);
							canvas.drawRoundRect(amplitudeInstrumentRect, 4, 4, borderStroke);

							canvas.drawRoundRect(elapsedTimeInstrumentRect, 4, 4, backgroundFill);
							canvas.drawRect(elapsedTimeRect, elapsedTimeFill);
							canvas.drawRoundRect(elapsedTimeInstrumentRect, 4, 4, borderStroke);

							holder.unlockCanvasAndPost(canvas);
						}

					}

					// The 2500 ms bound makes the loop recheck running at least that often even
					// with no notification.
					waitForPaintNotification();
				}
			}
		}
	}

	/**
	 * The directory is external storage plus ANDROID_DATA_DIR plus the package name, made if
	 * absent. The language comes from default shared preferences and falls back to "en".
	 */
	private File getRecordingAudioFile() {
		File parent = Environment.getExternalStorageDirectory();
		String packageName = this.getContext().getPackageName();

		String targetDir = parent.getAbsolutePath() + ANDROID_DATA_DIR + File.separatorChar
				+ packageName;
		File dir = new File(targetDir);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getContext().getApplicationContext());
		String lang = prefs.getString(CURRENT_LANGUAGE, "en");
		Log.d("getRecordingAudioFile", "Audio-FileName: " + RECORDING_FILE_PREFIX+lang+"_"+pageNumber+RECORDING_FILE_EXTENSION);
		File file = new File(dir, RECORDING_FILE_PREFIX+lang+"_"+pageNumber+RECORDING_FILE_EXTENSION);

		return file;
	}

	/**
	 * recorder.stop can throw, for example if recording never started; the catch ensures reset and
	 * release still run.
	 */
	public void stop() {
		running = false;
		countDownTimer.cancel();
		try {
			recorder.stop();
		} catch (Exception e) {
			Log.w(TAG, "Error: "+e.toString());
		}
		recorder.reset();
		recorder.release();
	}

	/**
	 * notify must hold the monitor that waiters use, hence the synchronized block on the same
	 * holder.
	 */
	private void paintNotifcation() {
		synchronized (holder) {
			holder.notify();
		}
	}

	/**
	 * Called only from run inside synchronized(holder), which wait requires.
	 */
	private void waitForPaintNotification() {
		try {
			holder.wait(2500);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
			final int height) { /* empty body */
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		/* get the height and the width */
		this.height = holder.getSurfaceFrame().bottom - holder.getSurfaceFrame().top;
		this.width = holder.getSurfaceFrame().right - holder.getSurfaceFrame().left;

		// The instrument geometry must exist before the paint thread starts, since run draws these
		// rects as soon as width and height are positive.
		initInstruments(this.width, this.height);

		running = true;
		paintThread = new Thread(this);
		paintThread.start();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		running = false;
		this.stop();
		// The paint thread is woken and joined, so none is left running beside a new one.
		paintNotifcation();
		try {
			paintThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void initPaints() {

		borderStroke.setColor(0xff000000);
		borderStroke.setStrokeWidth(3f);
		borderStroke.setStyle(Paint.Style.STROKE);
		borderStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

		scaleStroke.setColor(0xff000000);
		scaleStroke.setStrokeWidth(1f);
		scaleStroke.setStyle(Paint.Style.STROKE);
		scaleStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

		backgroundFill.setColor(0xff888888);
		backgroundFill.setStyle(Paint.Style.FILL);

		elapsedTimeFill.setColor(0xff6666cc);
		elapsedTimeFill.setStyle(Paint.Style.FILL);

		amplitudeFill.setColor(0xff00ff00);
		amplitudeFill.setStyle(Paint.Style.FILL);

		maxAmplitudeFill.setColor(0xff006600);
		maxAmplitudeFill.setStyle(Paint.Style.FILL);

	}

	/**
	 * For a 600 by 100 surface: instrument height 36, spacing 7; the amplitude meter runs from x 7
	 * to 586 and y 7 to 43, with width 579 and a step of 11.58. The time meter spans y 57 to 93.
	 */
	private void initInstruments(float width, float height) {

		float instrumentHeight = Math.round(height * 0.36f);
		float instrumentSpacing = Math.round(height * 0.07f);

		// start coordinates of amplitude scale
		float left = instrumentSpacing;
		float top = instrumentSpacing;

		// end coordinates of amplitude scale
		float right = width - left - instrumentSpacing;
		float bottom = top + instrumentHeight;

		// define scale path
		scaleWidth = Math.round(right - left) / 50f;
		instrumentWidth = Math.round(right - left);
		for (int i = 1; i < 50; i++) {
			amplitudeScalePath.moveTo(left + (i * scaleWidth), top);
			amplitudeScalePath.lineTo(left + (i * scaleWidth), bottom);
		}

		// define max amplitude indicator 
		maxAmplitudeIndicatorRect.set(left, top, left, bottom);
		maxAmplitudeIndicatorRect.right = maxAmplitudeIndicatorRect.left;

		// define max amplitude scale
		maxAmplitudeRect.set(left, top, left, bottom);

		// define amplitude scale
		amplitudeRect.set(left, top, left, bottom);

		// define instrument boundaries
		amplitudeInstrumentRect.set(left, top, right, bottom);

		top = bottom + instrumentSpacing + instrumentSpacing;
		// we already know the right and left coordinate
		bottom = top + instrumentHeight;

		// define instrument boundaries
		elapsedTimeInstrumentRect.set(left, top, right, bottom);

		// define scale
		elapsedTimeRect.set(left, top, left, bottom);
	}

}
