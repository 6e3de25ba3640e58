/*
 * Plays the intro music while this screen is in the foreground, and stops it on local broadcasts
 * for a screen tap, a page change, an opening window, or the music setting being switched off. The
 * music flag is read from default shared preferences in onCreate, and the receiver keeps it
 * current after that. onResume starts playback, and onPause and onDestroy stop it. startAudioIntro
 * and stopAudioIntro share the mediaPlayer field, which is null whenever no player exists.
 */
package com.welbebex.android.qbook.kingofmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.popovers.PopoverView;

public class MainActivity extends QbookMainActivity implements Constants
{
	private static final String TAG = "MainActivity";
	
	@Override
	public int getTextGravity()
	{
		return 153;
	}
	
	@Override
	public double getMarginIncreaseFactor()
	{
		return 0;
	}
	
	private BroadcastReceiver broadcastReceiver;
	private MediaPlayer mediaPlayer = null;
	private boolean allowBackgroundMusic = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Defaults to true, so music plays until the user turns it off in the options.
    	allowBackgroundMusic = settings.getBoolean(BACKGROUND_MUSIC, true);
        Log.i(TAG, "Allow background music: " + allowBackgroundMusic);
        
        // create the BroadcastReceiver
        broadcastReceiver = new BroadcastReceiver() {
        	
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (USER_TAPPED_ON_SCREEN == action || ACTIVITY_WINDOW_WILL_OPEN == action) {
					// Sample: stop the MediaPlayer when the user has tapped on the screen.
					stopAudioIntro();
				} else if (ALLOW_BACKGROUND_MUSIC_CHANGED == action) {
					// A missing extra also counts as true. Turning music off stops it at once,
					// while turning it on waits for the next onResume to start it.
					allowBackgroundMusic = intent.getBooleanExtra(IS_ALLOW_BACKGROUD_ON, true);
					Log.i(TAG, "Allow background music: " + allowBackgroundMusic);
					if (! allowBackgroundMusic) {
						stopAudioIntro();
					}
				} else if (PAGE_CHANGED == action) {
					intent.getIntExtra(PAGE_NUMBER, 0);
					stopAudioIntro();
				}
			}
		};
		
		// now register the BroadcastReceiver
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// One receiver is registered under four filters, so the single unregisterReceiver call in
		// onDestroy removes all of them.
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(USER_TAPPED_ON_SCREEN));
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(PAGE_CHANGED));
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(ACTIVITY_WINDOW_WILL_OPEN));
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(ALLOW_BACKGROUND_MUSIC_CHANGED));
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
	    // unregister BroadcastReceiver
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    	
    	// Stop background music!
    	stopAudioIntro();
    }
    
    @Override
    protected void onPause() {
    	// Stop background music!
    	stopAudioIntro();
    	
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	if (allowBackgroundMusic) {
    		startAudioIntro(R.raw.intro);
    	}
    }

    
    public void startAudioIntro(int audioResource) {
		// The null check keeps a second call from creating a player over the first; only
		// stopAudioIntro clears the field so that a new start can happen.
		if (allowBackgroundMusic && mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, audioResource);
			mediaPlayer.start();
		}
    }
    
    public void stopAudioIntro() {
    	if (mediaPlayer != null) {
    		if (mediaPlayer.isPlaying()) {
    			mediaPlayer.stop();
    		}
    		// Releasing the player and clearing the field lets startAudioIntro create a fresh
    		// player later. When the field is already null, this method does nothing.
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
	}
    
	@Override
	public void popoverViewDidDismiss(PopoverView popoverView)
	{
		super.popoverViewWillDismiss(popoverView);
	}

	@Override
	public void popoverViewWillShow(PopoverView popoverView)
	{
	}

	@Override
	public void popoverViewDidShow(PopoverView popoverView)
	{
	}
}
