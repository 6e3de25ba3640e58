/*
 * An invisible helper view bound to one page that broadcasts TEXT_BLOCK_FINISHED_PLAYING for that
 * page one second after auto-play applies to it. It fires once from the constructor when autoplay
 * is true. It fires again whenever PAGE_CHANGED or AUTO_PLAY_TURNED_ON reports auto-play on and
 * names its page. The delayed sends run through a Handler on the main thread. The receiver is
 * unregistered when the view is detached.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.welbebex.android.qbook.QBookNotifications;

@SuppressLint("ViewConstructor")
public class AutoPlaySupportView extends View implements QBookNotifications {
	/**
	 * Page this view belongs to; compared with each intent's PAGE_NUMBER extra and put into every
	 * broadcast it sends.
	 */
	private final int pageNumber;
  /**
   * Bound to the main looper, so runnables posted from the receiver run on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  
  private final BroadcastReceiver broadcastReceiver;

	public AutoPlaySupportView(Context context, final int pageNr, boolean autoplay) {
		super(context);
		this.pageNumber = pageNr;
		
    broadcastReceiver = new BroadcastReceiver() {          
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // AUTO_PLAY_TURNED_OFF is registered as well but fails this test, so it triggers nothing.
        if( action == PAGE_CHANGED 
            || action == AUTO_PLAY_TURNED_ON) {
            // Missing extras default to page 0 and auto-play off, so an intent without them never
            // triggers a send.
            int activePageNumber = 
                intent.getIntExtra(PAGE_NUMBER, 0);
            boolean autoPlayTurnedOn = 
                intent.getBooleanExtra(IS_AUTO_PLAY_ON, false);
            
            // handler is bound to the main looper from construction, also when autoplay was off
            // then.
            if(autoPlayTurnedOn && pageNumber == activePageNumber) {            
              // For example, PAGE_CHANGED with page 3 and auto-play on reaching the view for page
              // 3 makes it broadcast TEXT_BLOCK_FINISHED_PLAYING with PAGE_NUMBER 3 one second
              // later.
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
        		    	// delay the playback end of this view to the playback of the word
                  Intent textBlockFinishedPlaying = 
                      new Intent(TEXT_BLOCK_FINISHED_PLAYING);
                  textBlockFinishedPlaying.putExtra(PAGE_NUMBER, pageNumber);
                  LocalBroadcastManager.getInstance(getContext()).sendBroadcast(textBlockFinishedPlaying);
                }
              },1000);
            }
        }
      }
    };
    
    LocalBroadcastManager broadcastManager = 
        LocalBroadcastManager.getInstance(context);

    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(AUTO_PLAY_TURNED_OFF));
    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(AUTO_PLAY_TURNED_ON));
    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(PAGE_CHANGED));

    // With autoplay true the context must be an Activity, or this cast throws ClassCastException.
    if(autoplay){
	    Activity activity = (Activity)context;
	    activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The handler is replaced by one created inside runOnUiThread, so it binds to
					// the UI thread's looper.
					handler = new Handler();
		    	// delay the playback end of this view to the playback of the word
	        handler.postDelayed(new Runnable() {
	          @Override
	          public void run() {
	            Intent textBlockFinishedPlaying = 
	                new Intent(TEXT_BLOCK_FINISHED_PLAYING);
	            textBlockFinishedPlaying.putExtra(PAGE_NUMBER, pageNumber);
	            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(textBlockFinishedPlaying);
	          }
	        },1000);
				}
      });
    }
	}

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
      
    LocalBroadcastManager broadcastManager = 
        LocalBroadcastManager.getInstance(getContext());
    // Only future broadcasts are cut off; runnables already posted to the handler still run and
    // send.
    broadcastManager.unregisterReceiver(broadcastReceiver);
  }
}
