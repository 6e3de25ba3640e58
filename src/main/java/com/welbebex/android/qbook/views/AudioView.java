/*
 * A transparent view that plays its element's first asset through one of two shared media players:
 * the background player for loop or auto-start elements, and the foreground player for everything
 * else. The audio is addressed by a content URI built from the package name, the book path and the
 * asset id. A local broadcast receiver, registered in the constructor, handles page, tap,
 * text-block, window and settings events. A change to the background-music setting starts or stops
 * a looping element. Any other event stops a non-looping element. When the view leaves the window,
 * it unregisters the receiver and stops its player.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Element;

public class AudioView extends View implements View.OnClickListener, QBookNotifications {

  private static final String TAG = "AudioView";

  private Element element = null;
  /**
   * First asset of the element; stays null when the element has no assets, and then
   * startAudioPlayback and onClick do nothing.
   */
  private Asset asset = null;

  private String  bookPath = null;

  private MediaPlayer player = null;

  /**
   * One receiver is registered under five filters, so the single unregister call in
   * onDetachedFromWindow removes all of them.
   */
  private final BroadcastReceiver broadcastReceiver;

  /**
   * Stays null when the context is some other type than QbookMainActivity.
   */
  private QbookMainActivity mainActivity;
  /**
   * Package name, used as the authority (host) part of the asset's content URI.
   */
  private final String authority;

  public AudioView(Context context, Element element) {
    super(context);

    if(context instanceof QbookMainActivity) {
      mainActivity = (QbookMainActivity) context;
    }

    authority = context.getPackageName();
    bookPath = element.getPage().getBook().getBookPath();
    this.element = element;
    this.setBackgroundColor(Color.TRANSPARENT);
    try {
      // An element with no assets leaves asset null, and then nothing is played.
      this.asset = element.getAssets().get(0);
    } catch (Exception e) {
      Log.d("Error", "test");
    }

    broadcastReceiver = new BroadcastReceiver() {          
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(element != null) {
          if(element.isAudioLoop()) {
            // A looping element ignores every event unless the activity reports its own page, so
            // background audio belonging to another page is left alone.
            int pageNumber = mainActivity.getPageNumber();
  
            if(pageNumber != element.getPage().getPageNr())
              return;

            Log.d(TAG, "Trying to play audioLoop: AudioPage:" + element.getPage());
          }
          
          if(action == ALLOW_BACKGROUND_MUSIC_CHANGED) {
            SharedPreferences sharedPref = 
                PreferenceManager.getDefaultSharedPreferences(mainActivity);
    
            // A missing preference counts as true, so background music is allowed by default.
            boolean allowIt = sharedPref.getBoolean(Constants.BACKGROUND_MUSIC, true);
            if(element.isAudioLoop()) {
              // we do want to have background music
              if(allowIt) {
                // Playback starts only while the element's page is the current one; otherwise the
                // setting change is just noted.
                if(mainActivity != null && element.getPage().getPageNr() == mainActivity.getCurrentPageNumber()) {
                  startAudioPlayback();
                }
              }
              else {
                // we don't want background music
                stopAudioPlayback();
              }
            }
          }
          else {
            // The other registered events (text block finished, page changing, tap, window
            // opening) stop a one-shot element, while a looping element keeps playing.
            if(!element.isAudioLoop()) {
              stopAudioPlayback();
            }
          }
        }
      }
    };
    
    LocalBroadcastManager broadcastManager = 
        LocalBroadcastManager.getInstance(context);
    broadcastManager.registerReceiver(broadcastReceiver, 
    		new IntentFilter(TEXT_BLOCK_FINISHED_PLAYING));
    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(PAGE_IS_CHANGING));
    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(USER_TAPPED_ON_SCREEN));
    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(ACTIVITY_WINDOW_WILL_OPEN));
    broadcastManager.registerReceiver(broadcastReceiver, 
        new IntentFilter(ALLOW_BACKGROUND_MUSIC_CHANGED));
  }

  /**
   * Stops and resets the player this view holds and clears its prepared listener. After reset, the
   * next setDataSource can be called on the same shared player. Only the reference is dropped
   * here; the shared player itself is reused by later calls.
   */
  public void stopAudioPlayback() {
    
    if(player != null) {
      if(player.isPlaying()) {
        player.stop();
      }

      player.setOnPreparedListener(null);
      player.reset();
    }

    player = null;
  }
  
  /**
   * Loop and auto-start elements are skipped when the background-music setting is off. Other
   * elements first stop their own player and broadcast AUDIO_VIEW_WILL_START_PLAYING, so listeners
   * can react before this one starts.
   */
  public void startAudioPlayback() {
    SharedPreferences sharedPref = 
        PreferenceManager.getDefaultSharedPreferences(mainActivity);

    boolean allowed = sharedPref.getBoolean(Constants.BACKGROUND_MUSIC, true);
    // we only want to play background if allowed
    if(element.isAudioLoop() || element.isAutoStart()) {
      if(!allowed) {
        return;
      }
    }

    // we only want to stop playback if audio element is neither audio loop nor auto start
    if(!element.isAudioLoop() && !element.isAutoStart()) {
      stopAudioPlayback();
      Log.i(TAG, "send event AUDIO_VIEW_WILL_START_PLAYING");
      Intent audioViewStartPlayingIntent = new Intent(AUDIO_VIEW_WILL_START_PLAYING);
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(audioViewStartPlayingIntent);
    }
    
    if(element != null && asset != null) {
      if(element.isAudioLoop() || element.isAutoStart()) {
        // Loop and auto-start elements use the background player and others the foreground one, so
        // the two kinds never share a player.
        this.player = AudioPlayer.getSharedBackgroundPlayer();
      }
      else {
        this.player = AudioPlayer.getSharedForegroundPlayer();
      }
      String uriString="content://" + authority + bookPath + "?id=" + asset.getId();

      Uri uri = Uri.parse(uriString);

      if(this.player != null){
        Log.i(TAG, "Play Audio for Page " + element.getPage().getPageNr() + " " +  uri.getQuery());

        try {
          // The data source is set and the player prepared synchronously. Any exception in this
          // sequence is printed, and the view stays silent.
          player.setDataSource(getContext(), uri);
          // Looping follows the element's loop flag, so a background loop repeats until
          // stopAudioPlayback is called.
          player.setLooping(element.isAudioLoop());
          player.prepare();
          player.seekTo(0);
          player.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
   
  }

  @Override
  public void onClick(View v) {
    if(asset == null) return;
    // This URI uses the Java package of this class rather than authority, and it is only logged;
    // playback goes through startAudioPlayback, which picks the player again.
    String uriString="content://" + getClass().getPackage().getName() + bookPath +"?id=" + asset.getId();
    Log.i("try to play ", uriString);
    player = AudioPlayer.getSharedForegroundPlayer();
    this.startAudioPlayback();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    LocalBroadcastManager broadcastManager = 
        LocalBroadcastManager.getInstance(getContext());
    broadcastManager.unregisterReceiver(broadcastReceiver);
    
    // The player is stopped but not reset here, unlike in stopAudioPlayback.
    if(player != null && player.isPlaying())
      player.stop();
    player = null;
  }
}
