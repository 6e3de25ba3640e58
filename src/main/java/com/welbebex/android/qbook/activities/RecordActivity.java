/*
 * Full-screen recording screen for one page: it shows a 3-2-1 countdown over the stop button's
 * container and then replaces it with an AudioRecorderView for the page number given in the
 * intent. A Handler ticks the countdown once a second, and the stop button or any pause finishes
 * the activity.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.CountDownView;

public class RecordActivity extends Activity implements QBookNotifications {

	private final static String TAG = "RecordActivity";
	/**
	 * Read from the PAGE_NUMBER extra, 0 if absent, and given to the recorder view.
	 */
	private int pageNumber=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the window to drop its title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Intent intent = getIntent();
        pageNumber = intent.getIntExtra(PAGE_NUMBER, 0);
		setContentView(R.layout.activity_record);

		final Button stopButton = (Button)findViewById(R.id.stopBtn);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();				
			}
		});

		// The stop button's parent FrameLayout hosts both the countdown and the recorder.
		final FrameLayout audioRecordCompartment = (FrameLayout)stopButton.getParent();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The countdown is a square 32% of the screen height, for example 346 px on a 1080 px tall
		// screen.
		int countdownSize = (int) Math.round(dm.heightPixels*0.32);
		FrameLayout.LayoutParams countdownLayout = new FrameLayout.LayoutParams(countdownSize, countdownSize);
		countdownLayout.gravity = Gravity.CENTER;
		countdownLayout.topMargin = 10;

		final CountDownView countDownView = new CountDownView(this, 3);
		audioRecordCompartment.addView(countDownView, countdownLayout);
		
		final Handler handler = new Handler();
		final Activity activity = this;
		// Ticks shown: 3 at start, 2 after 1 s, 1 after 2 s; at 3 s the value reaches 0 and
		// recording begins.
		handler.postDelayed(new Runnable() {
			int coundownValue = 3;
			@Override
			public void run() {
				// Leaving the screen finishes it; the countdown then ends without recording.
				if(activity.isFinishing()) return;
				coundownValue--;
				if(coundownValue>0) {
					countDownView.setCountdownValue(coundownValue);
					handler.postDelayed(this, 1000);
				} else {
					Log.i(TAG, "Countdown finished");
					countDownView.stop();
					stopButton.setVisibility(View.VISIBLE);
					
					// One third of the container's width, for example 301 px of 900 px, and 50 px
					// tall.
					FrameLayout.LayoutParams soundRecorderLayout = new FrameLayout.LayoutParams(
							(int) Math.round(audioRecordCompartment.getWidth()*0.334),
							50);
					soundRecorderLayout.gravity = Gravity.CENTER_HORIZONTAL;
					soundRecorderLayout.topMargin = 10;

					AudioRecorderView soundAmplitudeView = new AudioRecorderView(activity, pageNumber);
					audioRecordCompartment.addView(soundAmplitudeView, soundRecorderLayout);
					audioRecordCompartment.removeView(countDownView);
				}
			}
		}, 1000);
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		View decorView = getWindow().getDecorView();
		// Dim the system bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
		
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen ends it, so a recording never carries on in the background.
		finish();
		super.onPause();
	}
}
