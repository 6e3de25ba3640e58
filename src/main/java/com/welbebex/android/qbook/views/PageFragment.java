/*
 * Displays one book page as a support-library Fragment. It builds a page-sized FrameLayout centred
 * in a white container, then loads the page on a worker thread. That thread opens the book's
 * SQLite file read-only, fills the Page's elements, builds one view per element type, and posts
 * every addView to a Handler created in onCreate. The loaded and loadCancelled flags, with
 * loadingThread used as a busy marker, coordinate that thread with the lifecycle callbacks:
 * onResume starts a load, and onStop or onDestroy cancel it. Menu visibility starts or stops
 * looping sound and animations. Taps are hit-tested against registered clickable views.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.AutoPlayPageDuration;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as the touch listener of pageView, so taps are routed through onTouch before any
 * broadcast is sent.
 */
public class PageFragment extends Fragment implements View.OnTouchListener, QBookNotifications{

	private static final String TAG = "PageFragment";
	/**
	 * Set directly by newInstance and replaced in onCreate from the "Page" argument; it becomes
	 * null if the fragment has no arguments.
	 */
	private Page page = null;
	private AudioView loopSoundView = null;
	/**
	 * Mirrors the last setMenuVisibility value and is used as the "page is on screen" signal when
	 * deciding whether to start sound or publish the float video.
	 */
	private boolean isVisible=false;
	private BroadcastReceiver broadcastReceiver=null;
	/**
	 * Updated by the broadcast receiver and read only when text views are built, so a change
	 * affects only loads that start after it arrives.
	 */
	private boolean isAutoPlay=false;
	/**
	 * These three lists are filled by runnables posted to the main thread and cleared in onResume
	 * before a reload.
	 */
	private final ArrayList<AudioTextView> audioTextViews = new ArrayList<AudioTextView>();
	private final ArrayList<AssetAnimationView> animationViews = new ArrayList<AssetAnimationView>();
	/**
	 * onTouch casts every entry to View, so only View subclasses that implement OnClickListener
	 * may be added.
	 */
	private final ArrayList<View.OnClickListener> clickableViews=new ArrayList<View.OnClickListener>();
	private FrameLayout pageView = null;
	private Context context=null;
	private Handler handler=null;
	private Bitmap lowResImage=null;
	private ImageView lowResImageView=null;
	
	private boolean loadCancelled=false;
	private boolean loaded=false;
	/**
	 * Starts true, so the first onResume builds the page; only setLoadReserved changes it.
	 */
	private boolean loadReserved=true;
	private Element floatElement;
	private VideoView floatVideoView;
	private ResizeAnimation floatViewMinimizeAnimation;
	private Button minimiseButton;
	private int minButtonHeight, minButtonWidth;
	/**
	 * Non-null while a load thread is running; cleared at the end of loadElementContents, or early
	 * when no activity is attached.
	 */
	private Thread loadingThread=null;

	
	/**
	 * Scales the minimise-button size by the page scale factor and rounds it; a base width of 40
	 * at factor 1.5 gives 60 px. These sizes are not put in the arguments Bundle.
	 */
	public static PageFragment newInstance(Page page, TextViewParameter mainActivity) {
		final PageFragment f = new PageFragment();
		f.page=page;
		// Supply page input as an argument.
		final Bundle args = new Bundle();
		args.putSerializable("Page",page);
		f.setArguments(args);
		
		f.minButtonWidth=(int)Math.round(Element.MINIMISE_BUTTON_WIDTH * page.getScaleFactor());
		f.minButtonHeight=(int)Math.round(Element.MINIMISE_BUTTON_HEIGHT * page.getScaleFactor());

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.i("MAIN","onCreate");
	    page = (Page) ((getArguments()!=null)?getArguments().getSerializable("Page"):null);

	    // Created on the thread running onCreate (the main thread), so everything the loader posts
	    // runs on the UI thread.
	    handler=new Handler();
	}

	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		this.isVisible=isVisible;
		Log.w(TAG, "Page: " + page.getPageNr() + " setMenuVisibility " + isVisible);
		if(loopSoundView!=null){
			if(isVisible)
				loopSoundView.startAudioPlayback();
			else
				loopSoundView.stopAudioPlayback();
		}

		if(animationViews!=null){
	    	for(AssetAnimationView animationView:animationViews){
	    		if(isVisible){
	    			if(animationView.isLooping()){
	    				animationView.startAnimation();
	    			}
	    			else{
	    				animationView.invalidate();
	    			}
	    		}
	    	}
    	}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP){
			boolean clickableFound=false;
			Log.i("PageFragment","Touch coordinates : " +
					String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()));
			float x=event.getX();
			float y=event.getY();
			
			// Bounds use strict inequalities in pageView coordinates: a view at x=100 with width
			// 50 matches only 100<x<150. Every overlapping view that contains the point gets
			// onClick.
			for(View.OnClickListener clickableView: clickableViews){
				View subView=(View) clickableView;
				if(x>subView.getX() && x<subView.getWidth()+subView.getX() &&
						(y>subView.getY() && y<subView.getHeight()+subView.getY())){
					clickableView.onClick((View) clickableView);
					clickableFound=true;
				}
			}
			
			// A tap that hit no clickable view is sent as a local broadcast for other components
			// to handle.
			if(!clickableFound){
				Intent intent=new Intent(USER_TAPPED_ON_SCREEN);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
			
		return true;
		}
		else{
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("KIWA_I_F", "onCreateView");
		 // Kept for later use: the loader casts it to TextViewParameter, and onDestroy unregisters
		 // the receiver with it.
		 context=container.getContext();
		 FrameLayout.LayoutParams pageParams=new FrameLayout.LayoutParams((int) page.getWidth(), (int) page.getHeight());
		 pageParams.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		 
		 FrameLayout pageContainer=new FrameLayout(container.getContext());
		 pageContainer.setBackgroundColor(Color.WHITE);
		 
		 pageView=new FrameLayout(container.getContext());
		 pageView.setOnTouchListener(this);
		 pageView.setBackgroundColor(Color.TRANSPARENT);
		 pageContainer.addView(pageView, pageParams);

		broadcastReceiver=new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The same receiver handles both actions and defaults the extra to false, so a
					// PAGE_CHANGED intent without IS_AUTO_PLAY_ON switches autoplay off.
					isAutoPlay=intent.getBooleanExtra(IS_AUTO_PLAY_ON, false);
					Log.i(TAG, "isAutoplay " + isAutoPlay);
				}
				};
					LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(container.getContext());
					localBroadcastManager.registerReceiver(broadcastReceiver, 
							new IntentFilter(AUTO_PLAY_TURNED_ON));
					localBroadcastManager.registerReceiver(broadcastReceiver, 
							new IntentFilter(PAGE_CHANGED));
				
				setupLowResImageViewIfPossible();
		 
	    return pageContainer;
	}
	
	/**
	 * Does nothing without a bitmap. Otherwise it replaces any previous placeholder with one sized
	 * to the book's base size times its scale; 768x1024 at 1.25 gives 960x1280. The placeholder is
	 * appended, so it sits on top of the children present when it is added.
	 */
	protected void setupLowResImageViewIfPossible() {
		if(lowResImage!=null){			
			Book book=page.getBook();
			int w=(int) Math.round(book.getBaseWidth() * book.getScaleFactor());
			int h=(int) Math.round(book.getBaseHeight() * book.getScaleFactor());
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(w,h);
			params.leftMargin=0;
			params.topMargin=0;
			if(lowResImageView!=null){
				pageView.removeView(lowResImageView);
				lowResImageView=null;
			}
			
			lowResImageView=new ImageView(context);
			lowResImageView.setImageBitmap(lowResImage);
			pageView.addView(lowResImageView, params);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.i("KIWA_I_F", "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isLoadReserved()){
			pageView.removeAllViews();
			clickableViews.clear();
			animationViews.clear();
			audioTextViews.clear();
			setupLowResImageViewIfPossible();
			loaded=false;
			loadCancelled=false;
			startLoadingIfRequired();
			Log.i("KIWA_I_F", "onResume reload");
		}
		else{
			// Without a reload, only the loop sound is restarted; other playback stays stopped.
			if(loopSoundView!=null){
				loopSoundView.startAudioPlayback();
			}
			Log.i("KIWA_I_F", "onResume no reload " + isLoaded() + ", " + isLoadCancelled());
		}
	}
	
	@Override
	public void onPause() {
		if(loopSoundView!=null){
			loopSoundView.stopAudioPlayback();
		}

		for(View.OnClickListener clickableView: clickableViews){
			Log.d("QBLP", "Class=" + clickableView.getClass());
			if(clickableView instanceof AudioView){
				AudioView av=(AudioView) clickableView;
				av.stopAudioPlayback();
			}
		}
		for(AudioTextView atv: audioTextViews){
			atv.stopTextAudioAnimation();
		}
		

		Log.d("QBLP", "onPausePage...");
		super.onPause();
	}

	
	/**
	 * Returns the live list, which the main thread keeps filling during a load.
	 */
	public ArrayList<AudioTextView> getAudioViews() {
		return audioTextViews;
	}

	/**
	 * The loaded and loadCancelled accessors are synchronized because the load thread and the
	 * lifecycle callbacks both read and write these flags.
	 */
	public synchronized boolean isLoaded() {
		return loaded;
	}

	public synchronized void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public synchronized boolean isLoadCancelled() {
		return loadCancelled;
	}

	public synchronized void setLoadCancelled(boolean loadCancelled) {
		this.loadCancelled = loadCancelled;
	}

	public boolean isLoadReserved() {
		return loadReserved;
	}

	public void setLoadReserved(boolean loadReserved) {
		this.loadReserved = loadReserved;
	}

	public Element getFloatElement() {
		return floatElement;
	}

	public VideoView getFloatVideoView() {
		return floatVideoView;
	}

	public ResizeAnimation getFloatViewMinimizeAnimation() {
		return floatViewMinimizeAnimation;
	}

	
	/**
	 * Runs on the load thread. It creates views there but attaches them only through handler
	 * posts. Cancellation is checked before each element; a cancel breaks the loop and leaves
	 * loaded false.
	 */
	protected void loadElementContents(SQLiteDatabase db){
		// Null when the book has no autoplay entry for this page number. In that case no text view
		// is marked autoplayable.
		AutoPlayPageDuration autoPlayPageDuration=page.getBook().getAutoPlayPageDurations().get(page.getPageNr());
		boolean loadCompleted=true;
		boolean hasAutoplayableContent=false;
		Log.d(TAG, "Loading elements for page: " + getPage().getPageNr());
		for(final Element element:page.getElements()){
			Log.i("KIWA_D","Loading " + element.getIdentifier() + " ...");
			if(isLoadCancelled()){
				loadCompleted=false;
				Log.i("KIWA_D","Cancelled.");
				break;
			}
			final FrameLayout.LayoutParams params=new FrameLayout.LayoutParams((int) element.getWidth(),(int) element.getHeight());
			params.leftMargin = (int) element.getX();
			params.topMargin = (int) element.getY();
			Log.i(TAG, "View " + element.getIdentifier() + " created: (" + params.leftMargin + ", " + params.topMargin + ")");
			// Uses the first asset. Adding at index 0 places the view beneath the children already
			// added, including the appended low-res placeholder, so the placeholder keeps covering
			// it until it is removed.
			if(element.getType() == Element.TYPE_IMAGE_ZONE){
				Log.i("KIWA_I", "ImageAsset " + (int)element.getWidth() + ", " + (int)element.getHeight());
				final Asset asset = element.getAssets().get(0);
				final ImageAssetView imageView=new ImageAssetView(pageView.getContext(), asset);
				 handler.post(new Runnable() {		        
					 public void run() {
		        	     pageView.addView(imageView, 0, params);
				    }});
				}
			if(element.getType() == Element.TYPE_SIGN_VIDEO_BUTTON){
				Log.i("KIWA_I", "Button " + (int)element.getWidth() + ", " + (int)element.getHeight());
				final Button button  = new Button(pageView.getContext());
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// parseBoolean returns true only for "true", ignoring case; any other
						// resource value leads to goToSignLanguage.
						Boolean showSignLanguageButton = Boolean.parseBoolean(getString(R.string.ShowSignLanguageButton));
						if(showSignLanguageButton){
							((QbookMainActivity)getActivity()).playNZVideo();
						}
						else{
							((QbookMainActivity)getActivity()).goToSignLanguage();
						}
					}
				});

				 handler.post(new Runnable() {		        
					 public void run() {
		        	     pageView.addView(button, 0, params);
				    }});
				 
			}
			// Puts the minimise button in the corner named by additionalInfo, inset by
			// MINIMISE_MARGIN. For top-right with x=100, width 400, button 60 and margin 10, left
			// = 100+400-60-10 = 430. An unmatched value leaves both margins at 0.
			if(element.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER){
				int buttonWidth = minButtonWidth;
			    int buttonHeight = minButtonHeight;
				final FrameLayout.LayoutParams paramsMinButton=new FrameLayout.LayoutParams(buttonWidth,buttonHeight);
				if (element.getAdditionalInfo().equals(Element.MINIMISE_TOP_RIGHT)) {
					paramsMinButton.leftMargin = (int) element.getX() + params.width - buttonWidth - Element.MINIMISE_MARGIN;
					paramsMinButton.topMargin = (int) element.getY() + Element.MINIMISE_MARGIN;
				} else if (element.getAdditionalInfo().equals(Element.MINIMISE_TOP_LEFT)) {
					paramsMinButton.leftMargin = (int) element.getX() + Element.MINIMISE_MARGIN;
					paramsMinButton.topMargin = (int) element.getY() + Element.MINIMISE_MARGIN;
				} else if (element.getAdditionalInfo().equals(Element.MINIMISE_BOTTOM_LEFT)) {
					paramsMinButton.leftMargin = (int) element.getX() + Element.MINIMISE_MARGIN;
					paramsMinButton.topMargin = (int) element.getY() + params.height - buttonHeight - Element.MINIMISE_MARGIN;
				}else if (element.getAdditionalInfo().equals(Element.MINIMISE_BOTTOM_RIGHT)) {
					paramsMinButton.leftMargin = (int) element.getX() + params.width - buttonWidth - Element.MINIMISE_MARGIN;
					paramsMinButton.topMargin = (int) element.getY() + params.height - buttonHeight - Element.MINIMISE_MARGIN;
				}
								
				final VideoView partialView=new VideoView(pageView.getContext());
				partialView.setBackgroundColor(Color.WHITE);
				floatElement = element;
				floatVideoView = partialView;
				// At this point floatViewMinimizeAnimation still holds whatever an earlier load
				// created, or null. The fresh one is built only inside the posted runnable below.
				if(isVisible){
					((QbookMainActivity)getActivity()).setFloatVideoView(floatVideoView);
					((QbookMainActivity)getActivity()).setFloatVideoElement(floatElement);
					((QbookMainActivity)getActivity()).setFloatViewMinimizeAnimation(floatViewMinimizeAnimation);
				}
				
				minimiseButton = new Button(pageView.getContext());
				minimiseButton.setBackgroundColor(Color.TRANSPARENT);
				minimiseButton.setBackgroundResource(R.drawable.minimise_button);
				minimiseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						((QbookMainActivity)getActivity()).minimizeMaximizeFloatView(minimiseButton);
						}
					});
				handler.post(new Runnable() {		        
					 public void run() {
		        	     pageView.addView(partialView, params);
		        	     pageView.addView(minimiseButton, paramsMinButton);
		        	     // Built after the video view is attached, because prepare receives that
		        	     // view and the corner string.
		        	     floatViewMinimizeAnimation = new ResizeAnimation();
		        	     floatViewMinimizeAnimation.prepare(floatVideoView, floatElement.getAdditionalInfo());
				    }});
				continue;
			}			
			if(element.getType() == Element.TYPE_ANIMATION_ZONE){
				double extraScale=0;
				final AssetAnimationView myAnimationView=new AssetAnimationView(pageView.getContext(), element, extraScale);
				handler.post(new Runnable() {		        
	        	    public void run() {
	        	    	 pageView.addView(myAnimationView,0,params);
	        	    	 animationViews.add(myAnimationView);
 				    	 // Non-looping animations are the ones the user starts by tapping, so only
 				    	 // they are registered as tap targets.
 				    	 if(!myAnimationView.isLooping()){
 				    		 clickableViews.add(myAnimationView);
 				    	 }
	        	    }});
				continue;
			}
			if(element.getType()==Element.TYPE_AUDIO_ZONE){
				if(element.getPage().getPageNr()==11){
				}
				final AudioView audioView=new AudioView(pageView.getContext(), element);
				handler.post(new Runnable() {		        
	        	    public void run() {
	        	    	pageView.addView(audioView,0,params);
	      	    	 	// Looping or auto-start audio becomes loopSoundView, and the last such
	      	    	 	// element on the page wins. It plays at once only if the page is visible.
	      	    	 	// Other audio zones become tap targets.
	      	    	 	if(element.isAudioLoop() || element.isAutoStart()){
						   	loopSoundView=audioView;
						   	if(isVisible){
							   	loopSoundView.startAudioPlayback();
						    	}
					    	}	
					 else{
						 clickableViews.add(audioView);
					 }
	        	    }});
				continue;
			}
			if(element.getType()==Element.TYPE_TEXT_ZONE){
				final AudioTextView audioTextView;
				// Only the text element whose id matches the page's autoplay entry is flagged.
				// That match also suppresses the AutoPlaySupportView added after the loop.
				if(autoPlayPageDuration!=null && autoPlayPageDuration.getElementId()==element.getId()){
					audioTextView=new AudioTextView(pageView.getContext(), element, true, isAutoPlay);
					hasAutoplayableContent=true;
				}
				else{
					audioTextView=new AudioTextView(pageView.getContext(), element, false, isAutoPlay);				
				}
				TextViewParameter textViewParameter=(TextViewParameter) context;
				textViewParameter.getTextGravity();
				// The configured text gravity is ignored; text is always left aligned.
				int textGravity = Gravity.LEFT;
				double incraeseFactor=textViewParameter.getMarginIncreaseFactor();
				audioTextView.setGravity(textGravity);
				// Each dimension grows by the increase factor: width 200 with factor 0.1 becomes
				// 200 + 20 = 220.
				params.width=(int) (params.width + Math.round(params.width * incraeseFactor));
				params.height=(int) (params.height + Math.round(params.height * incraeseFactor));
				handler.post(new Runnable() {		        
	        	    public void run() {
	        	    	pageView.addView(audioTextView,0,params);
	        	    	audioTextViews.add(audioTextView);
	        	    }});
				continue;
			}
			
			// The optional first asset is drawn as an image with the link view. Both are added at
			// index 0, link last, so the link view ends up beneath the image.
			if(element.getType() == Element.TYPE_LINK_ZONE){
				Log.i("KIWA_I", "ImageAsset " + (int)element.getWidth() + ", " + (int)element.getHeight());
				final boolean hasImage = element.getAssets().size()>0;
				final Asset assetImage = hasImage ? element.getAssets().get(0) : null;
				final ImageAssetView imageView= hasImage ?
						new ImageAssetView(pageView.getContext(), assetImage)
						:null;

				Log.i(TAG, "Element Type: " + element.getType());
				final ClickableLinkView clickableLinkView = new ClickableLinkView(pageView.getContext(), element);
				Iterator<BasicInteraction> basicInteractions = element.getBasicInteractions().iterator();
				Boolean hasPlayVideoCommand = false;
				String videoFileName = "";
				while(basicInteractions.hasNext()){
					String command = basicInteractions.next().getCommand();
					// Commands starting with "play", in any case, take their third ';' field as a
					// video identifier: "play;a;clip2" gives "clip2". A command with fewer than
					// three fields throws.
					if(command.toLowerCase().startsWith("play")){
						hasPlayVideoCommand = true;
						String videoIdentifier = command.split(";")[2];
						// The identifier is matched against asset additionalInfo of the float
						// video element already given to the activity; the last matching asset's
						// filename is used.
						Element floatVideoElement = ((QbookMainActivity)getActivity()).getFloatVideoElement();
						if(floatVideoElement!=null){
							List<Asset> assets = floatVideoElement.getAssets();
							if(assets != null){
								Iterator<Asset> assetIterator = assets.iterator();
								while(assetIterator.hasNext()){
									Asset asset = assetIterator.next();
									Log.i(TAG, "AssetAddInfo: " + asset.getAdditionalInfo() + " / " + videoIdentifier);
									if(asset.getAdditionalInfo().equals(videoIdentifier)){
										videoFileName = asset.getFilename();
									}
								}
							}
						}
					}
				}
				// The click listener is set only when some play command resolved to a filename.
				if(hasPlayVideoCommand && videoFileName.length()>0){
					final String videoToPlay = videoFileName;
					clickableLinkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							((QbookMainActivity)getActivity()).playPartialVideo(videoToPlay);
							}
						});
				}

				handler.post(new Runnable() {		        
					 public void run() {
						 if(hasImage){
		        	     pageView.addView(imageView, 0, params);
						 }
		        	     pageView.addView(clickableLinkView, 0, params);
				    }});			}
			else{
				Log.w(TAG, "Unkown Element Type: " + element.getType());
			}
		}
	
		// Appended, so it lies above the element views; it is added only when no text zone was
		// flagged as autoplayable.
		if(!hasAutoplayableContent){
			final AutoPlaySupportView autoPlaySupportView=new AutoPlaySupportView(context,page.getPageNr(), true);
			handler.post(new Runnable() {	
				public void run() {
					pageView.addView(autoPlaySupportView);
					}
			});
		}
		setLoaded(loadCompleted);
		
		// The placeholder is removed only when every element was processed; after a cancel it
		// stays in place.
		if(loadCompleted && lowResImageView!=null){
			handler.post(new Runnable() {		        
	    	    public void run() {
				    pageView.removeView(lowResImageView);
				    lowResImageView=null;
				    lowResImage=null;
	    	    }});
		}
		
		if(loadCompleted){
			// Posted after the runnable that builds floatViewMinimizeAnimation, so its value is passed.
			handler.post(new Runnable() {
				public void run() {
					((QbookMainActivity)getActivity()).setFloatViewMinimizeAnimation(floatViewMinimizeAnimation);
				}});
			// Starts the main video when this is page 1 or the activity's current page.
			if(getPage().getPageNr() == 1 || getPage().getPageNr() == ((QbookMainActivity)getActivity()).getPageNumber()){
				((QbookMainActivity)getActivity()).playMainVideo();
				Log.i("Kiwa_I", "playMainVideo from PageFragment");
			}
		}
		
		// Clearing the marker lets startLoadingIfRequired accept the next request.
		loadingThread=null;
		}

	
	public Page getPage() {
		return page;
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
		setLoadCancelled(true);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
		broadcastReceiver=null;

    	for(AssetAnimationView animationView:animationViews){
    		animationView.stopAnimation();
    		animationView.clearBackground();
		}
    	for(AudioTextView audioTextView:audioTextViews){
    		audioTextView.unregisterBroadcastReceivers();
    	}
    	
		pageView.removeAllViews();
	}

	@Override
	public void onStop() {
		super.onStop();		
		// Cancels an in-flight load; loaded stays false, so a later resume can load again.
		setLoadCancelled(true);
	}

	/**
	 * Has three outcomes: ignore the request while a thread runs, report completion to the
	 * activity if already loaded, or start a new load thread.
	 */
	public void startLoadingIfRequired(){
		if(loadingThread!=null){
			Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
		}
		else if(isLoaded()){
			Log.i("KIWA_I", "Set Can Stop True 1");
			((QbookMainActivity) getActivity()).setCanStop(true);
			Log.i("KIWA_I", "Already loaded...Ignore loading signal.");
		}
		else{
			 final Runnable run = new Runnable() {
				    public void run() {
				    	QbookMainActivity mainActivity=(QbookMainActivity) getActivity();
				    	// Without an activity the marker is cleared and loaded stays false, so a
				    	// later call retries.
				    	if(mainActivity==null){
				    		loadingThread=null;
				    		return;
				    	}
				    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());

					    String currentLanguage = settings.getString(Constants.CURRENT_LANGUAGE, mainActivity.getString(R.string.DefaultLanguageName));

				        // Gives the new thread a Looper, so any Handler constructed on it during
				        // loading has one to bind to.
				        Looper.prepare();
				
						setLoadCancelled(false);
						
						// page.loadElements must fill the element list before loadElementContents
						// iterates it. The database is closed only after both steps have finished.
						final SQLiteDatabase db =  SQLiteDatabase.openDatabase(page.getBook().getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						page.loadElements(db, currentLanguage, mainActivity);
						loadElementContents(db);
						db.close();


						Log.i("KIWA_I", "Set Can Stop True 2");
						if(mainActivity!=null){
							mainActivity.setCanStop(true);
						}
				    }
				};

			loadingThread=new Thread(run);
			loadingThread.start();
	
		
		}

	}

	public Bitmap getLowResImage() {
		return lowResImage;
	}

	/**
	 * Must be set before onCreateView or onResume for the placeholder to appear.
	 */
	public void setLowResImage(Bitmap lowResImage) {
		this.lowResImage = lowResImage;
	}

	
}
