/*
 * A span over one word that plays the word's audio on a single tap and spells it part by part on a
 * double tap. A single tap is deferred for DOUBLE_PRESS_INTERVAL through a Handler, so a second
 * tap in that window sets mHasDoubleClicked and cancels it. Audio starts through
 * AudioTextView.startTextAudioAnimation, given this span. onPrepared then starts the player and
 * posts the highlight task. While spelling, it chains to the next child sub-text that has audio. A
 * command beginning with "play" skips audio and starts a partial video instead.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.FilterOptions;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextTiming;

import java.util.List;

public class ClickableWordsSpan extends ClickableSpan implements MediaPlayer.OnPreparedListener {
  
	private static final String TAG = "ClickableWordsSpan";
	/**
	 * Two taps whose times differ by 250 ms or less count as a double tap.
	 */
	private static final long DOUBLE_PRESS_INTERVAL = 250;  //Milli Seconds between 2 ups' to check for double press
	 
	private long lastPressTime;
  private TextTiming textTiming = null;

  private SubText subText = null;
  private AudioTextView audioTextView = null;
  
  private boolean mHasDoubleClicked = false;
  /**
   * True while a double-tap spelling runs; cleared when the word's last part ends or stopSppelling
   * is called.
   */
  private boolean speelingHappening = false;
  /**
   * Index of the child sub-text now playing during spelling.
   */
  private int speelingIndex = 0;
  /**
   * Letters covered so far, compared with the length of the word's name to decide when spelling
   * ends.
   */
  private int totalLettersSpoken = 0;
  
  private boolean playingSelection = false;
  private char[] speelingArray;

  public ClickableWordsSpan(TextTiming textTiming, SubText subObject) {
    this.textTiming = textTiming;
    subText = subObject;
  }

  @Override
  public void onClick(final View widget) {
	  	Boolean canClick = true;
	  	Boolean canDbClick = true;
    // a "play" command starts a partial video instead of the word audio
      if(widget instanceof AudioTextView) {
    	FilterOptions filterOptions = ((AudioTextView) widget).getActivity().getFilterOptions();
    	// The third ";"-separated field is the id matched against each asset's additional info,
    	// e.g. "play;x;intro" looks for "intro". The last matching asset wins, and a command with
    	// fewer than three fields throws.
    	if(textTiming.getCommand().toLowerCase().startsWith("play")) {
    		String command = textTiming.getCommand();
    		String searchForID = command.split(";")[2];
    		String assetFileName = "";
    		
    		for(Asset asset : ((AudioTextView)widget).getActivity().getFloatVideoElement().getAssets()) {
    			Log.i(TAG, "AssetAddInfo: " + asset.getAdditionalInfo() + " / " + searchForID);
    			if(asset.getAdditionalInfo().equals(searchForID)) {
    				assetFileName = asset.getFilename();
    			}
    		}

    		if(assetFileName.length() > 0) {
    			((AudioTextView)widget).getActivity().playPartialVideo(assetFileName);
    		}
    		return;
    	}else{
	    	// Filter options can turn off single-word taps and letter (double) taps separately.
	    	canClick = filterOptions.getIsWordTouchable();
	    	canDbClick = filterOptions.getIsLetterTouchable();
    	}	
    }

    widget.getParent();

    long pressTime = System.currentTimeMillis();

    if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {

    	//double click
    	mHasDoubleClicked = true;
    	
    	if(!canDbClick){
    		return;
    	}
    	
    	// A one-character word leaves spelling off, so its first child plays without chaining.
    	if(textTiming.getName().length()>1) {
    		speelingHappening = true;
    	}
    	
    	speelingIndex = 0;
    	totalLettersSpoken = 0;
    	
    	final List<SubText> children = subText.getChildren(); 
    	// A word without children does nothing on a double tap.
    	if(children.size()>0){
    		audioTextView = (AudioTextView)widget;
    		audioTextView.setSubTextsClickedWord(children);

    		SubText subTextForFirstLetter = children.get(0);
    		audioTextView.setParentWordStartLocation(subTextForFirstLetter.getLocation());

    		audioTextView.startTextAudioAnimation(this, children.get(0).getAssetId(),true);
    	}

    }
    else {
    	mHasDoubleClicked = false;
    	final Boolean canClickFinal = canClick;
    	  // Created on the tapping thread. Its message runs 250 ms later and plays the word only
    	  // if no second tap has arrived and single taps are allowed.
    	  Handler myHandler = new Handler() {
    	  @Override
    	  public void handleMessage(Message mesg) {
    		  if(mHasDoubleClicked || !canClickFinal) return; // if double click, do nothing


    		  speelingHappening = false;

    			audioTextView = (AudioTextView)widget;
    			Log.i(TAG, "Word clicked: " + textTiming.getName());
    			audioTextView.startTextAudioAnimation(ClickableWordsSpan.this, subText.getAssetId(),true);
    	  }

    	};
    	Message m = new Message();
    	myHandler.sendMessageDelayed(m, DOUBLE_PRESS_INTERVAL);	
    }

    // Updated on every tap, so a third quick tap is measured against the second.
    lastPressTime = pressTime;
  }

@Override
public void onPrepared(final MediaPlayer mediaPlayer) {
  mediaPlayer.start();
	final Handler handler = audioTextView.getHandler();
	final List<SubText> children = subText.getChildren();

		// Starts the highlight with the current spelling state and index.
		handler.post(audioTextView.getTextTimingTask(textTiming, AudioTextView.POSITION_HINT_START, speelingHappening,speelingIndex));

  
	 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

	     @Override
	     public void onCompletion(MediaPlayer player) {
	     	if(speelingHappening){
	     		Log.d("ClickableWordsSpan" ,"OnCompletion: totalLettersSpoken: " + totalLettersSpoken + " textTiming.getName().length():  "+textTiming.getName().length());

	     		// Child lengths are counted only from index 1 onward. Children whose asset id is 0
	     		// or less are skipped, with their lengths added. Spelling ends with the end
	     		// highlight once the count reaches the name length or the children run out.
	     		SubText subText = children.get(speelingIndex);
	     		if(speelingIndex>=1){
	     			totalLettersSpoken += subText.getLength();
	     		}

	     		if(totalLettersSpoken < textTiming.getName().length() ){

	     			speelingIndex = speelingIndex +1;
	     			Boolean gotAudioChunk = false;
	     			// find next valid sound
	     			while(!gotAudioChunk){
	     				subText = children.get(speelingIndex);

	     				if(subText.getAssetId()>0){
	     					gotAudioChunk = true;
	     					// The current player is stopped before the next part is started on it.
	     					mediaPlayer.stop();
	     					Log.i(TAG, "Playing speelingIndex: " + speelingIndex + " assetID: " + children.get(speelingIndex).getAssetId());
	     					audioTextView.startTextAudioAnimation(ClickableWordsSpan.this,(children.get(speelingIndex).getAssetId()),true);	     					
	     					
	     				}else{
	     					totalLettersSpoken += subText.getLength();
	     					speelingIndex = speelingIndex+1;
	     					if(speelingIndex < children.size()) {
	     						subText = children.get(speelingIndex);
	     						if(totalLettersSpoken>=textTiming.getName().length()) {
	     							gotAudioChunk = true;
	     							handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
	     							speelingHappening = false;
	     						}		     						
	     					}
	     					else {
	     						gotAudioChunk = true;
	     						handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
	     						speelingHappening = false;	     						
	     					}
	     				}
	     			}
	     			return;
	     		}
	     		// The name length has been reached, so the highlight is ended and spelling stops.
	     		handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
	     		speelingHappening = false;
	     	}else{
	     		handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
	     	}
	     }
	 });

	}

  /**
   * Overrides ClickableSpan so we can set initial boolean to false and remove highlight from words
   */
  @Override
  public void updateDrawState(TextPaint ds) {
    // Removing the underline and background keeps clickable words looking like plain text.
    super.updateDrawState(ds);

    ds.setUnderlineText(false);
    ds.bgColor = Color.TRANSPARENT;
  }

	/**
	 * The next completion then only ends the highlight instead of chaining to the next part.
	 */
	public void stopSppelling() {
		speelingHappening = false;
	}

	/**
	 * The flag is only stored and returned by this class.
	 */
	public void setPlayingSection(boolean playingSelection) {
		this.playingSelection  = playingSelection;
	}
	public boolean getPlayingSection() {
		return playingSelection;
	}

	public TextTiming getTextTiming() {
		return this.textTiming;
	}
}
