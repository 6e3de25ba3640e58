/*
 * Turns touches on word spans of an AudioTextView into audio playback. A tap plays that word
 * through the span's onClick, and a drag across words plays and highlights the range from the
 * first word to the furthest one. firstWord and lastWord carry the selection across DOWN, MOVE and
 * UP events. While the finger is down, the enclosing ViewPager is told not to intercept, so a
 * horizontal drag selects words instead of turning the page. Touches are ignored entirely while
 * the activity is auto-playing.
 */
package com.welbebex.android.qbook.views;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.TextTiming;

import java.util.List;

public class QLinkMovementMethod extends LinkMovementMethod {

	private static final String TAG = "LinkMovementMethod";
	private ClickableSpan firstWord = null;
	private ClickableSpan lastWord = null;
	private AudioTextView audioTextView = null;
	
	public QLinkMovementMethod(AudioTextView audioTextView)
	{
		super();
		this.audioTextView = audioTextView;
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		
		QbookMainActivity activity = audioTextView.getActivity();
		if (activity.getIsAutoPlay())
			return false;

		int action = event.getAction();
	    ViewParent parentView = widget.getParent();
	    Boolean isViewPager = false;
	    int trials = 0;
	    // Checks at most ten ancestors. Afterwards parentView is either the ViewPager found or
	    // null, which the cast on UP relies on.
	    while (!isViewPager && parentView != null)
	    {
	    	if (parentView instanceof ViewPager)
	    	{
	    		isViewPager = true;
	    		break;
	    	}
	    	parentView = parentView.getParent();
	    	trials++;
	    	if (trials >= 10)
	    	{
	    		parentView = null;
	    		break;
	    	}
	    }
	    
	    int x = (int) event.getX();
	    int y = (int) event.getY();

	    // Converts view-relative touch coordinates into layout coordinates, so the offset matches
	    // the character under the finger.
	    x -= widget.getTotalPaddingLeft();
	    y -= widget.getTotalPaddingTop();

	    x += widget.getScrollX();
	    y += widget.getScrollY();

	    Layout layout = widget.getLayout();
	    int line = layout.getLineForVertical(y);
	    int off = layout.getOffsetForHorizontal(line, x);
	    
	    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
	    if (action == MotionEvent.ACTION_MOVE)
	    {
	    	try
	    	{
	    		// Also starts a selection when no DOWN landed on a word. An empty link array
	    		// throws here, and the move is only logged.
	    		if (firstWord == null)
	    			firstWord = link[0];
	    		else
	    		{
	    			Log.i(TAG, "Word Move: " + buffer.getSpanStart(link[0]) + " end: " + buffer.getSpanEnd(link[0]));	    		
	    			// Only moves forward in the text: lastWord changes when the word under the
	    			// finger ends later, so dragging back does not shrink the range.
	    			if (buffer.getSpanEnd(link[0]) > buffer.getSpanEnd(lastWord))
	    				lastWord = link[0];	    		
	    		}
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.i(TAG, "Exception Happened Moving: " + ex.getMessage());	    		
	    	}
	    }
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
	        
	        if (link.length != 0)   {
				if (action == MotionEvent.ACTION_UP) {
					ViewPager pager = (ViewPager)parentView;
					// Hands paging back to the pager once the gesture ends.
					if (pager != null) pager.requestDisallowInterceptTouchEvent(false);
					
					if (lastWord == null)
						lastWord = link[0];
					else if (buffer.getSpanEnd(link[0]) > buffer.getSpanEnd(lastWord))
		    			lastWord = link[0];
	
		    		// Different spans mean a drag across words. With swipe-to-read off, the touch
		    		// is dropped and firstWord is left set.
		    		if (firstWord != lastWord) {
		    			if (!activity.getFilterOptions().getHasSwipeToRead()) {
		    				return false;
		    			}
						ClickableWordsSpan firstWordSpanner = (ClickableWordsSpan) firstWord;
						ClickableWordsSpan lastWordSpanner = (ClickableWordsSpan) lastWord;
						TextTiming firstTextTiming = firstWordSpanner.getTextTiming();
						TextTiming lastTextTiming = lastWordSpanner.getTextTiming();

						Handler handler = audioTextView.getHandler();
				    	List<TextTiming> textTimings = audioTextView.getTimmings();	
						
						audioTextView.playAudioFrom(firstTextTiming, lastTextTiming);
		    			
		    			Log.i(TAG, "Play selection start: " + buffer.getSpanStart(firstWord) + " end: " + buffer.getSpanEnd(lastWord));
		    			
		    			Spannable text = audioTextView.getSpannableText();
	
						// highlight Text
						for (TextTiming timing: textTimings) {
							// Highlights each word whose start time lies between the first and
							// last words' start times, inclusive.
							if (timing.getStart() >= firstTextTiming.getStart() && timing.getStart() <= lastTextTiming.getStart()) {
				    			ForegroundColorSpan fcs = new ForegroundColorSpan(audioTextView.getActivity().getResources().getColor(R.color.highlightcolor));
				    			audioTextView.AddSpan(fcs);
								text.setSpan(fcs, timing.getLocation(), timing.getLocation() + timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								// Each highlight is removed when its word ends. With the first
								// word at 2.0 s, a word starting at 3.5 s and lasting 0.4 s is
								// cleared after (3.5 - 2.0 + 0.4) * 1000 = 1900 ms.
								handler.postDelayed(audioTextView.removeTextTimingTask(fcs), (int) Math.round((timing.getStart() - firstTextTiming.getStart() + timing.getDuration()) * 1000));			
							}
						}
						firstWord = null;
					} else {
 						// The same span was under both DOWN and UP, so this is handled as a single
 						// tap.
 						link[0].onClick(widget);
						firstWord = null;
					}	
				}else if (action == MotionEvent.ACTION_DOWN) {
					if (parentView != null) {
						if (parentView instanceof ViewPager){
							ViewPager pager = (ViewPager)parentView;
							pager.requestDisallowInterceptTouchEvent(true);
						}
					}
					// Starts a new selection. lastWord is cleared so that UP sets it from the word
					// under the finger.
					firstWord = link[0];
					lastWord = null;
					Log.i(TAG, "Word hover Start: " + buffer.getSpanStart(link[0]) + " end: " + buffer.getSpanEnd(link[0]));
					
				}

	            return false;
	        }            
	    }
	    
	    return false;
	}

}
