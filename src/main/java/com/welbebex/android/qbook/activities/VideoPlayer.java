/*
 * Full-screen video playback for a file in the download save directory, named by the "fileName"
 * extra and started at "startTime" ms. playFileRes stores the start time, and onPrepared seeks
 * there and starts only once the seek completes. On completion it broadcasts
 * VIDEO_PLAYBACK_COMPLETED locally and finishes. Back broadcasts VIDEO_STOPPED with the position
 * in seconds, and a new intent replaces the current video.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookNotifications;

public class VideoPlayer  extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
	private VideoView mVV;
	/**
	 * Set by playFileRes before the video is prepared and read in onPrepared, so each new file
	 * seeks to its own start time.
	 */
	private int mStartTime;

    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        setContentView(R.layout.activity_videoplayer);
        
        // Figure out what file we are playing...
        Bundle extras = getIntent().getExtras();
        String fileRes="";
        int startTime = 0;
        if (extras != null) {
        	fileRes = extras.getString("fileName");
        	// 0 when the extra is absent, so playback starts from the beginning.
        	startTime = extras.getInt("startTime");
        }
        
        // Set up a VideoView with a Media Controller over it
        mVV = (VideoView) findViewById(R.id.myvideoview);
        
        mVV.setOnCompletionListener(this);
        mVV.setOnPreparedListener(this);
        MediaController mc = new MediaController(this);
        mc.setAnchorView(mVV);
        mVV.setMediaController(mc);
        
        // Start playback
        if (!playFileRes(fileRes, startTime)) {
            // if we don't have anything to play, then we're done here.
        }        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	this.setIntent(intent);
    	
        // Figure out what file we are playing...
        Bundle extras = getIntent().getExtras();
        String fileRes="";
        int startTime = 0;
        if (extras != null) {
        	fileRes = extras.getString("fileName");
        	startTime = extras.getInt("startTime");
        }
        // The new file and start time replace what is playing in the same view.
        playFileRes(fileRes, startTime);
    }
    
    private boolean playFileRes(String fileName, int startTime) { 	
    	mStartTime = startTime;

        boolean audioPlayFlag;
    	// An empty name, which is also the result when there are no extras, stops playback and
    	// finishes the activity.
    	if (fileName.equals("")) {
    		stopPlaying();
    		audioPlayFlag = false;
    	} else {
    		String outputPath = Helpers.getSaveFilePath(this)+"/"; 

    		// File names are relative to the download save directory.
    		mVV.setVideoPath(outputPath+fileName);
    		audioPlayFlag = true;
    	}

    	return audioPlayFlag;
    }
    

    public void stopPlaying() {
        // Stop the video playback
    	mVV.stopPlayback();
        finish();
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the video completes, we're done, kill the activity
    	
        Intent intent = new Intent(QBookNotifications.VIDEO_PLAYBACK_COMPLETED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


        finish();  
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume all touch events.
        return true;
    }

	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(false);
		// Playback starts only after the seek, so the video begins at the requested time and not
		// at 0.
		mp.seekTo(mStartTime);
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
		    @Override
		    public void onSeekComplete(MediaPlayer mp)
		    {
				// The listener is only needed for the initial seek.
				mp.setOnSeekCompleteListener(null);
		
		        mp.start();
        
		    }
		});
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
        // Report the playback position (in seconds) when leaving the video
        Log.d("VidePlayer", "current position: "+mVV.getCurrentPosition());
        Intent intent = new Intent(QBookNotifications.VIDEO_STOPPED);
        // Milliseconds become whole seconds, for example 12345 ms becomes 12.
        intent.putExtra(Constants.VIDEOPLAYER_POSITION, mVV.getCurrentPosition()/1000);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
