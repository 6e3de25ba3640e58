/*
 * Shows a book as a swipeable pager of page fragments, with an action menu at the top and a
 * thumbnail strip at the bottom that slide in and out together. onCreate reads the shared Book
 * from the application and loads the filter options for the language stored in preferences. The
 * pager adapter builds one PageFragment per page and records it in pageFragmentsHt by position
 * until the pager destroys it. Local broadcasts link playback to navigation: finished text blocks
 * drive auto play to the next page after a delay, and stopped or completed sign videos move the
 * pager to the matching page through a start-times array. Floating sign-video state (element,
 * view, resize animation) is taken from the current fragment whenever a page settles. Changing
 * language stores the new name and relaunches the app with the current page, which onCreate reads
 * back.
 */
package com.welbebex.android.qbook.activities;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.FilterOptions;
import com.welbebex.android.qbook.content.Language;
import com.welbebex.android.qbook.content.Page;
import com.welbebex.android.qbook.content.SignVideo;
import com.welbebex.android.qbook.content.TextTiming;
import com.welbebex.android.qbook.fragments.EndPageFragment;
import com.welbebex.android.qbook.popovers.OptionsPopover;
import com.welbebex.android.qbook.popovers.PopoverView;
import com.welbebex.android.qbook.popovers.RecordingPopover;
import com.welbebex.android.qbook.popovers.VideoListPopover;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.HorizontalListView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.PageThumbsAdapter;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.ResizeAnimation;
import com.welbebex.android.qbook.views.TextViewParameter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Base Class for all class-shared Activity Objects and Methods.
 * Implemented via sub-classing.
 *
 */
abstract public class QbookMainActivity extends BaseActivity implements Constants, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, QBookNotifications,
		TextViewParameter, PopoverView.PopoverViewDelegate, MediaPlayer.OnPreparedListener {
	
	private static final String TAG = "QbookMainActivity";
	/**
	 * Taken from the application object in onCreate. Almost every method reads it, so that lookup
	 * must succeed before the menus or the adapter are built.
	 */
	protected Book book;
	protected FilterOptions filterOptions;
	/**
	 * One-based number of the page shown. onPageSelected keeps it equal to the pager position + 1,
	 * and it starts at 1.
	 */
	protected int pageNumber = 1;
	
	// queries on the book database
	private static final String LANGUAGES_SQL = 
			"SELECT  name, description  FROM filters where language_filter = 1 order by sort_order";
	/**
	 * Yields the names of language filters that have an enabled for_signlanguage option.
	 * goToSignLanguage uses only the first row.
	 */
	private static final String SIGNLANGUAGE_SQL = 
			"select name from filters f, filter_options o where f.language_filter = 1 and o.filter_id = f.id and o.key = 'for_signlanguage' and o.is_on = 1";
	/**
	 * One row per page thumbnail for the filter named by the bound language, in page order.
	 * page_number is aliased to _id so the cursor adapter can use it as the row id.
	 */
	private static final String PAGE_THUMBS_SQL = 
			"SELECT  p.page_number as _id, a.width, a.height, a.content " +
					" FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f,assets a" +
					" WHERE f.name = ? " +
					" AND pt.id = ptf.page_thumb_id" +
					" AND f.id=ptf.filter_id" +
					" AND pt.asset_id = a.unique_id" +
					" AND p.id = pt.page_id order by p.page_number";
	/**
	 * Same rows, plus one synthetic row with _id 500, zero size and null content that represents
	 * the end page. This keeps the strip's item count equal to the pager's count of pages + 1.
	 */
	private static final String PAGE_THUMBS_SQL_ENDPAGE = 
			"SELECT  p.page_number as _id, a.width, a.height, a.content" +
					" FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f,assets a" +
					" WHERE f.name = ? " +
					" AND pt.id = ptf.page_thumb_id" +
					" AND f.id=ptf.filter_id" +
					" AND pt.asset_id = a.unique_id" +
					" AND p.id = pt.page_id " +
					" union all" +
					" SELECT   500 as _id, 0 as width, 0 as height, null as content"+
					" order by p.page_number";
	/**
	 * Returns the thumbnail blob of a single page. Rows are ordered by page number and the second
	 * bound value is a zero-based offset, so offset 2 yields the third page's thumb.
	 */
	private static final String PAGE_THUMB_IMAGE_SQL = 
			"SELECT a.content " +
					" FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f,assets a" +
					" WHERE f.name = ? " +
					" AND pt.id = ptf.page_thumb_id" +
					" AND f.id=ptf.filter_id" +
					" AND pt.asset_id = a.unique_id" +
					" AND p.id = pt.page_id order by p.page_number limit 1 offset ?";

	
	private HorizontalListView listView = null;
	private ViewGroup uiMenu = null;
	/**
	 * Y target of the action menu when hidden: -90 dp converted to pixels, which lifts the menu
	 * above the screen.
	 */
	private int uiMenuGonePos;
	/**
	 * Y target of the action menu when shown, the top edge of the screen.
	 */
	private int uiMenuVisiblePos;
	/**
	 * Shared toggle state for showOrHideExtras. The thumbnail strip follows the same flag, so both
	 * bars are always in the same state.
	 */
	private int uiMenuVisibility =  View.GONE;
	private ViewGroup pageThumbsMenu = null;
	/**
	 * Y of the thumbnail strip when hidden: the screen height, just below the visible area.
	 */
	private int thumbMenuGonePos;
	/**
	 * Y of the thumbnail strip when shown: the hidden position minus the strip's height.
	 */
	private int thumbMenuVisiblePos;
	private Button stopButton = null;
	private boolean isAutoPlay = false;
	private FragmentStatePagerAdapter fragmentAdapter;
	private ViewPager viewPager;
	/**
	 * Maps zero-based pager positions to live page fragments. getItem fills it and destroyItem
	 * removes entries, so it only holds fragments the pager currently keeps.
	 */
	protected final Hashtable<Integer, PageFragment> pageFragmentsHt = new Hashtable<Integer, PageFragment>();
	private BroadcastReceiver broadcastReceiver;
	private final Handler handler = new Handler();
	/**
	 * Display height in pixels, taken at creation. It places the thumbnail strip just below the
	 * screen.
	 */
	private int usableHeight;
	/**
	 * Gates the stop button shown during auto play. It is cleared whenever the pager scrolls or
	 * starts a drag.
	 */
	private Boolean canStop = true;
	/**
	 * Start time of each page in the chosen sign video, indexed by zero-based page. It is set when
	 * a video is picked, and the receiver uses it to map a stopped video's position back to a
	 * page.
	 */
	private int []currentStartTimes;
	/**
	 * Filter name read from preferences in onCreate. It is bound into every thumbnail query.
	 */
	private String currentLanguage = "";
	private ResizeAnimation floatViewMinimizeAnimation;
	private Element floatVideoElement;
	private VideoView floatVideoView;
	private MediaPlayer currentMediaPlayer;
	/**
	 * Only read when onResume logs it.
	 */
	private String lastVideoPlayed = "";
	private Button minimizeButton;
	private Button buttonSignVideos;
	private Button buttonLanguage;
	private Button buttonSettings;
	private Button buttonPlay;
	private FrameLayout frameLanguage;
	private Runnable reservedPageTurningRun; // pending delayed page turn, cancelled when replaced or when auto play stops
	
	
	/**
	 * Returns a local {@link Book} object, which can be worked on by Apps.
	 * 
	 * @return {@code Book}
	 * 
	 */
	public Book getBook(){
		return book;
	}
	
	/**
	 * Returns the {@link FilterOptions}, localized for current selected language.
	 * 
	 * @return FilterOptions
	 */
	public FilterOptions getFilterOptions(){
		return filterOptions;
	}
	
	/**
	 * Applies the value immediately, with no delay.
	 */
	public void setCanStop(Boolean _canStop){
		setCanStop(_canStop, false);
	}
	
	public int getPageNumber(){
		return pageNumber;
	}
	
	
	/**
	 * Runs when the float video view registered through setFloatVideoView has prepared its source.
	 * It makes the view visible and transparent and plays the video once. If the float view was
	 * collapsed, it expands it and restores the minimise icon on the last button passed to
	 * minimizeMaximizeFloatView.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if(floatVideoView != null){
			floatVideoView.setVisibility(View.VISIBLE);
			floatVideoView.setBackgroundColor(Color.TRANSPARENT);
			mp.setLooping(false);
			mp.start();
			if(floatViewMinimizeAnimation != null){
				if(floatViewMinimizeAnimation.getIsCollapsed()){ // If it is collapsed, expand it
					floatViewMinimizeAnimation.expand();
					if(minimizeButton != null){
						minimizeButton.setBackgroundResource(R.drawable.sign_language_minimise_button);
					}
				}
			}
		}
	}
	
	/**
	 * Sets whether the auto play stop button may stop playback.
	 * It does not depend on AutoPlay.
	 * 
	 * @param _canStop - the new value
	 * @param _stopWithDelay - if true, a {@code true} value is applied after 500 ms.
	 *
	 */
	public void setCanStop(Boolean _canStop, Boolean _stopWithDelay){
		Log.d(TAG, "setCanStop: " + _canStop);
		final Boolean finCanStop = _canStop;
		// false takes effect at once, so a scroll blocks the stop button immediately. Only a true
		// value can be deferred.
		if(_canStop == false){
			this.canStop=_canStop;
		}else{
			if(_stopWithDelay){
				// The posted runnable re-enters with no delay, so the true value lands 500 ms
				// later. It lands even if a false was set in the meantime.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setCanStop(finCanStop, false);
					}
				}, 500);
			}else{
				this.canStop = _canStop;
			}
		}
	}
	
	/**
	 * Returns True if still AutoPlaying, False when AutoPlay is standing still (disabled)
	 * 
	 * @return{@code Boolean}
	 */
	public boolean getIsAutoPlay(){
		return isAutoPlay;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Falls back to the default language resource when no language has been stored yet.
		currentLanguage = settings.getString(CURRENT_LANGUAGE, getString(R.string.DefaultLanguageName));
		Log.d(TAG, "Current Language is:" + currentLanguage);
		overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_in );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Must be captured before initPageThumbMenu, which positions the strip from it.
		usableHeight = metrics.heightPixels;
		
		setContentView(R.layout.activity_main);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// getBookPath on the next line needs this to be non-null, so the application must already
		// hold the book under this key.
		book = (Book) ((QBookApplication) getApplication()).getAttribute("Book");
		filterOptions = FilterOptions.getFilterOptions(currentLanguage, book.getBookPath());
		// Both menus are added to the pager's root view so they draw over the pager. initQBookMenu
		// reads filterOptions, so it must run after the line above.
		ViewGroup root = (ViewGroup) viewPager.getRootView();
		initQBookMenu(this, root);
		initPageThumbMenu(this, root);
		fragmentAdapter = new PageFragmentStatePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(fragmentAdapter);
		viewPager.setOnPageChangeListener(this);
		
		
		Intent intent = getIntent();
		// A relaunch from changeLanguage carries the one-based page that was open. The pager
		// position is zero-based, so page 4 becomes item 3.
		Boolean isRefresh = intent.getBooleanExtra("IsRefresh", false);
		int refreshPageNumber = intent.getIntExtra("RefreshPageNumber", 1);
		if(isRefresh){
			viewPager.setCurrentItem(refreshPageNumber - 1);// Scroll to current pos by refreshing!
		}
		
		broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(isAutoPlay && TEXT_BLOCK_FINISHED_PLAYING != action){
					return; // during auto play only the text block notification is handled
				}
				// A stopped video is mapped back to the page whose start-time window contains the
				// reported position. A completed video jumps to the last index of the start times.
				if(VIDEO_STOPPED == action || VIDEO_PLAYBACK_COMPLETED == action){
					if(currentStartTimes != null){
						if(VIDEO_PLAYBACK_COMPLETED != action){
							// Worked example with start times {0, 10, 25}: position 12 finds 25 >
							// 12 at i = 2, so the target is 1, the second page. Position 30 never
							// falls below a start time, so the last-index check picks 2.
							int start = intent.getIntExtra(VIDEOPLAYER_POSITION, 0);
							int pageToMove = 1;
							for(int i = 0; i <= currentStartTimes.length-1;i++){
								int time = currentStartTimes[i];
								if(time > start){
									pageToMove = i-1;
									break;
								}
								if(i == currentStartTimes.length-1){
									if(start >= time){
										pageToMove = currentStartTimes.length-1;
									}
								}
							}
							// The page turn is posted 100 ms later and kept in
							// reservedPageTurningRun, so a newer turn or setAutoPlay(false) can
							// cancel it.
							final int finalPageToMove = pageToMove;
							reservedPageTurningRun = new Runnable(){
								@Override
								public void run() {
									viewPager.setCurrentItem(finalPageToMove);
									reservedPageTurningRun = null;
								}
							};
							handler.postDelayed(reservedPageTurningRun, 100);
							Log.d(TAG, "Move PageViewer to position: " + start);
						}else{
							// Completion always lands on the page of the last start time.
							viewPager.setCurrentItem(currentStartTimes.length-1);
						}
					}
				}
				// Each finished text block during auto play schedules one page turn a second
				// later. Any earlier pending turn is cancelled first, so at most one is queued.
				if((isAutoPlay == true) && TEXT_BLOCK_FINISHED_PLAYING == action){
					
					if(reservedPageTurningRun != null){
						handler.removeCallbacks(reservedPageTurningRun);
						reservedPageTurningRun = null;
					}
					reservedPageTurningRun = new Runnable(){
						@Override
						public void run() {
							// pageNumber is one-based, so passing it to setCurrentItem selects the
							// next page; on page 3 of 5 it selects item 3, which is page 4. On the
							// last book page auto play ends instead.
							if (pageNumber == book.getPages().size()){
								setAutoPlay(false);
							}else{
								viewPager.setCurrentItem(pageNumber); // jump to next page
							}
							reservedPageTurningRun = null;
						}
					};
					handler.postDelayed(reservedPageTurningRun, 1000);
					
				}else if (MAIN_ACTIVITY_GO_HOME == action){
					goHome();
				}else if (ACTIVITY_WINDOW_WILL_OPEN == action){
					showOrHideExtras();
				}
			}
		};
		// One receiver is registered for six actions. USER_TAPPED_ON_SCREEN reaches it but matches
		// no branch. onDestroy unregisters it.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(TEXT_BLOCK_FINISHED_PLAYING)); 
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(MAIN_ACTIVITY_GO_HOME));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(ACTIVITY_WINDOW_WILL_OPEN));		
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(USER_TAPPED_ON_SCREEN));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(VIDEO_STOPPED));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(VIDEO_PLAYBACK_COMPLETED));
	}
	
	
	/**
	 * This gets the duration of the current page in milliseconds.
	 * 
	 * @return{@code Integer} 
	 */
	public int getCurrentPageDuration(){
		// pageNumber - 1 converts the one-based page number to the list index.
		Page currentPage = book.getPages().get(pageNumber -1);
		// Finds, across all elements of the page, the text timing with the greatest start and
		// keeps its end (start + duration). The result is scaled by 1000 and rounded; timings
		// (1.0, 2.0) and (4.5, 1.2) give 5.7, which becomes 5700. Among equal starts the first one
		// seen wins, and a page with no timings yields 0.
		double lastDuration = 0;
		double lastStart = -1;
		if(currentPage != null){
			for(Element element : currentPage.getElements()){
				List<TextTiming> textTimings = element.getTextTimings();
				if(textTimings != null){
					for(TextTiming textTiming : textTimings){
						if(textTiming.getStart() > lastStart){
							lastStart = textTiming.getStart();
							lastDuration = textTiming.getStart() + textTiming.getDuration();
						}
					}
				}	
			}
		}
		return (int)Math.round(lastDuration * 1000);
	}
	
	
	/**
	 * Sets the VideoView Object for later use.
	 * 
	 * @param videoView - VideoView Object or {@code null} if reference is no longer applicable.
	 * 
	 */	
	public void setFloatVideoView(VideoView videoView){
		// Acts only in sign-language mode, and a null argument keeps the previous view. The old
		// view's prepared listener is detached, so only the newest view calls onPrepared.
		if(filterOptions.getIsSignLanguageMode()){
			if (videoView != null){ // New Float-Video only if not NULL!
				if(floatVideoView != null){
					floatVideoView.setOnPreparedListener(null);
				}
				floatVideoView = videoView;
				floatVideoView.setBackgroundColor(Color.TRANSPARENT); 
				floatVideoView.setOnPreparedListener(this);
			}
		}
	}
	
	/**
	 * Stores the actual Float-Video-Element.
	 * 
	 * @param element - The actual Element, which floats to the user (or {@code null} if the reference is not  applicable any more.
	 * 
	 */
	public void setFloatVideoElement(Element element){
		floatVideoElement = element;
	}
	
	/**
	 * This method sets the actual used ResizeAnimation Object.
	 * 
	 * @param anim - ResizeAnimation Object or {@code null} if it is not applicable any more.
	 * 
	 */
	public void setFloatViewMinimizeAnimation(ResizeAnimation anim){
		floatViewMinimizeAnimation = anim;
	}
	
	/**
	 * This toggles the minimize/maximize Animation on the actual Floating Video or Image.
	 * If the element is collapsed, it will be maximized and vice versa.
	 * Keeps a reference to the button so its icon can be updated later.
	 * 
	 * @param btn - the minimize/maximize-Button
	 * 
	 */
	public void minimizeMaximizeFloatView(Button btn){
		// Refreshes the float references from the fragment at the current pager position first, so
		// the toggle acts on the visible page. If there is no fragment there, the previous
		// references stay.
		PageFragment fragment = pageFragmentsHt.get(viewPager.getCurrentItem());
		if(fragment != null){
			floatVideoElement = fragment.getFloatElement();
			floatViewMinimizeAnimation = fragment.getFloatViewMinimizeAnimation();
			floatVideoView = fragment.getFloatVideoView();
		}
		minimizeButton = btn;
		// The animation reference must be non-null by this point. Collapsing also pauses the
		// video, while expanding does not resume it.
		if(floatViewMinimizeAnimation.getIsCollapsed()){
			floatViewMinimizeAnimation.expand();
		}else{
			floatViewMinimizeAnimation.collapse();
			if(floatVideoView != null){
				floatVideoView.pause();
			}
		}
	}
	
	
	/**
	 * Hook for starting the sign video; does nothing here.
	 */
	public void startSignVideo(){
	}
	
	
	/**
	 * Gets the current FloatVideoElement, if any available.
	 * 
	 */
	public Element getFloatVideoElement(){
		return floatVideoElement;
	}
	
	
	
	/**
	 * Inflates the action menu and wires up its buttons.
	 * 
	 * @param context
	 * @param root
	 * 
	 */
	private void initQBookMenu(Context context, ViewGroup root){
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.menu, root);
		uiMenu=(ViewGroup)findViewById(R.id.uiMenu);
		// The menu starts hidden, so the first showOrHideExtras call slides it in.
		uiMenuVisibility = View.GONE;
		
		Log.d("KIWA_D", "uiMenuY:" + uiMenu.getY());
		
		// -90 dp converted to pixels; on a density of 2 this is -180 px.
		uiMenuGonePos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  -90, this.getResources().getDisplayMetrics());
		uiMenuVisiblePos = 0;
		
		Button handleBtn = (Button)findViewById(R.id.handleButton);
		handleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOrHideExtras();
			}
		});	
		
		Button paintBrushBtn = (Button)findViewById(R.id.paintbrushBtn);
		paintBrushBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick (View v){
				// Auto play is turned off before leaving. The paint activity receives the book
				// path, the scale factor and a sketch size chosen by orientation.
				Intent intent = new Intent(getApplicationContext(), PaintActivity.class);
				
				setAutoPlay(false);
				
				intent.putExtra("bookPath", book.getBookPath());
				intent.putExtra("scaleFactor", book.getScaleFactor());
				intent.putExtra("loadFromAssets", true);

				// choose sketch size by orientation
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);

				// Wider than tall counts as landscape and gets 1024×768, otherwise 768×1024. A
				// square display counts as portrait.
				Boolean isLandscape = dm.widthPixels > dm.heightPixels;

				if (isLandscape) {
					intent.putExtra("sketchWidth", 1024d);
					intent.putExtra("sketchHeight", 768d);
				} else{
					intent.putExtra("sketchWidth", 768d);
					intent.putExtra("sketchHeight", 1024d);
				}

				QBookApplication application = (QBookApplication) getApplication();
				// Stores this activity as a context in the application under that key.
				application.addAttribute("QBookApplication", context);

				// This activity's own receiver also gets this broadcast and toggles the menus.
				// Because auto play was switched off above, the receiver's auto play guard does
				// not drop it.
				Intent notificationIntent = new Intent(ACTIVITY_WINDOW_WILL_OPEN);
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
				localBroadcastManager.sendBroadcast(notificationIntent);
				
				startActivity(intent);
			}
		});
		
		Button homeBtn = (Button)findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome();
			}
		});
		
		
		buttonPlay = (Button)findViewById(R.id.startStopBtn);
		// Without auto play in the filter options the button starts disabled. onPageScrolled
		// re-enables it only when auto play is available.
		if(filterOptions.getHasAutoPlay() == false){
			buttonPlay.setEnabled(false); 
		}
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startStopAutoPlay();
				showOrHideExtras();
			}
		});
		
		
		buttonSignVideos = (Button)findViewById(R.id.startVideoBtn);
		buttonSignVideos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only sign videos enabled by boolean string resources are listed, in US, AU, NZ
				// order.
				final List<SignVideo> signVideos = new ArrayList<SignVideo>();
				Boolean hasNzVideo = Boolean.parseBoolean(getString(R.string.HasNZVideo));
				Boolean hasUsVideo = Boolean.parseBoolean(getString(R.string.HasUSVideo));
				Boolean hasAuVideo = Boolean.parseBoolean(getString(R.string.HasAUVideo));
				if(hasUsVideo){
					signVideos.add(new SignVideo(VIDEO_US_TITLE, "videoUS.mp4", R.drawable.us_flag));
				}
				if(hasAuVideo){
					signVideos.add(new SignVideo(VIDEO_AU_TITLE, "videoAU.mp4", R.drawable.au_flag));
				}
				if(hasNzVideo){
					signVideos.add(new SignVideo(VIDEO_NZ_TITLE, "videoNZ.mp4", R.drawable.nz_flag));
				}
				VideoListPopover popover = new VideoListPopover(context, R.layout.video_list);
				popover.setDelegate(QbookMainActivity.this);
				LinearLayout rootLayout = (LinearLayout)popover.getViewToEnclose().findViewById(R.id.root_linearlayout);
				for (int i = 0; i < signVideos.size(); i++){
					final SignVideo signVideo = signVideos.get(i);
					View newRow = getLayoutInflater().inflate(R.layout.videorowlayout, rootLayout, false);
					TextView listitem_text=(TextView)newRow.findViewById(R.id.listitem_text);
					ImageView image_flag=(ImageView)newRow.findViewById(R.id.image_flag);
					if (listitem_text != null){
						listitem_text.setText(signVideo.getLanguage());
					}
					
                    // The first row gets the top background, the last row the bottom one and the
                    // rest the middle one. A single row gets the top style.
                    if (i == 0) {
                    	newRow.setBackgroundResource(R.drawable.bg_list_top);
                    } else if (i == signVideos.size() - 1) {
                    	newRow.setBackgroundResource(R.drawable.bg_list_bottom);
                    } else {
                    	newRow.setBackgroundResource(R.drawable.bg_list_item);
                    }
					 if (image_flag!= null){
						 image_flag.setImageResource(signVideo.getIcon());
					 }
					 Button playVideoBtn = (Button)newRow.findViewById(R.id.playVideoBtn);
					 playVideoBtn.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {
							 Resources res = getResources();
							 // The start-times array is chosen by matching the video's title, then
							 // converted to ints. The video then starts at the current page's
							 // entry in that array.
							 String[] startTimesString = null;
							 if(signVideo.getLanguage().equals(VIDEO_NZ_TITLE)){
								 startTimesString = res.getStringArray(R.array.NZSignVideoStartTimes);
							 }
							 if(signVideo.getLanguage().equals(VIDEO_AU_TITLE)){
								 startTimesString = res.getStringArray(R.array.USSignVideoStartTimes);
							 }
							 if(signVideo.getLanguage().equals(VIDEO_US_TITLE)){
								 startTimesString = res.getStringArray(R.array.USSignVideoStartTimes);
							 }
							 currentStartTimes = convert(startTimesString);
							 playVideo(signVideo.getVideoName(), pageNumber, currentStartTimes);
							 
						 }
					 });
					rootLayout.addView(newRow);
				}
                // The popover is 48 dp per row, capped at five rows, and 320 dp wide; 3 videos
                // give 144 dp and 8 give 240 dp.
                int popMultiply = signVideos.size();
                if (popMultiply > 5) {
                        popMultiply = 5;
                }
                int height = popMultiply * 48;
                float width1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                float height1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
				popover.setContentSizeForViewInPopover(new Point((int)width1, (int)height1));
				popover.showPopoverFromRectInViewGroup(root, VideoListPopover.getFrameForView(buttonSignVideos), 
						1, true);
				popover.init(pageNumber);
			}
		});
		
		final Button recordBtn = (Button)findViewById(R.id.recordBtn);
		// The record button is disabled on the same condition as the play button.
		if(filterOptions.getHasAutoPlay() == false){
			recordBtn.setEnabled(false); 
		}
		recordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAutoPlay(false);
				// The recording popover has a fixed size of 320×220 dp and is anchored to the
				// record button.
				RecordingPopover popover = new RecordingPopover(context, R.layout.recording);
            	float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            	float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
            	popover.setContentSizeForViewInPopover(new Point((int)width, (int)height));
            	popover.showPopoverFromRectInViewGroup(root, RecordingPopover.getFrameForView(recordBtn), 
            			1, true);
            	popover.init(pageNumber);
			}
		});
		
		buttonSettings = (Button)findViewById(R.id.settingsBtn);
		buttonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	OptionsPopover popover = new OptionsPopover(context, R.layout.options);
	        	// The button stays selected while the popover is open, and popoverViewWillDismiss
	        	// clears it.
	        	buttonSettings.setSelected(true);
	        	float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
	        	float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 420, getResources().getDisplayMetrics());
            	popover.setContentSizeForViewInPopover(new Point((int)width, (int)height));
            	popover.setDelegate(QbookMainActivity.this);
            	popover.showPopoverFromRectInViewGroup(root, OptionsPopover.getFrameForView(buttonSettings), 
            			1, true);
            	// The popover shows the app's version name, the book's version name in parentheses
            	// and the target device string.
            	popover.init(getVersion() + "("+ book.getVersionName() + ") " + getString(R.string.target_device));
            	try{
	            	// Hides the sound switch and its label when the resource flag is false.
	            	Boolean showSoundButton = Boolean.parseBoolean(getString(R.string.ShowSoundButton));
	            	if(!showSoundButton){
	            		FrameLayout soundswitch = (FrameLayout)popover.findViewById(R.id.soundSwitch);
	            		TextView soundLabel = (TextView)popover.findViewById(R.id.soundTitle);
	            		soundswitch.setVisibility(View.GONE);
	            		soundLabel.setVisibility(View.GONE);
	            	}
            	}catch(Exception ex){
            		// sound views may be missing from the layout; ignore
            	}
			}
		});
		
		
		// Frame visibility follows a boolean resource. The language button itself may be absent
		// from the layout, hence the null check below.
		Boolean showMultiLanguageButton = Boolean.parseBoolean(getString(R.string.ShowMultiLanguageButton));
		frameLanguage = (FrameLayout)findViewById(R.id.languageFrame);
		buttonLanguage = (Button)findViewById(R.id.languageBtn);
		if(!showMultiLanguageButton){
			frameLanguage.setVisibility(View.GONE);
		}else{
			frameLanguage.setVisibility(View.VISIBLE);
		}
		if(buttonLanguage != null){
			buttonLanguage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buttonLanguage.setSelected(true);
					final List<Language> languages = new ArrayList<Language>();
					// Reads the language filters in sort order, closing the cursor and database
					// before the popover is built.
					SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					Cursor cursor = db.rawQuery(LANGUAGES_SQL, null);
					try{
						while(cursor.moveToNext()){
							String name = cursor.getString(0);
							String desc = cursor.getString(1);
							Language language = new Language(name, desc);
							languages.add(language);
						}
					}finally{
						cursor.close();
					}
					db.close();
					VideoListPopover popover = new VideoListPopover(context, R.layout.video_list);
					popover.setDelegate(QbookMainActivity.this);
					LinearLayout rootLayout = (LinearLayout)popover.getViewToEnclose().findViewById(R.id.root_linearlayout);
					for (int i = 0; i < languages.size(); i++){
						final Language language = languages.get(i);
						View newRow = getLayoutInflater().inflate(R.layout.languagerowlayout, rootLayout, false);
						TextView listitem_text=(TextView)newRow.findViewById(R.id.listitem_text);
						TextView selectedMark=(TextView)newRow.findViewById(R.id.selectedMark);
						// The check mark is shown on the language now in use.
						if(language.getName().equals(currentLanguage)){
							selectedMark.setVisibility(View.VISIBLE);
						}
						if (listitem_text != null){
							listitem_text.setText(language.getDescription());
						}
						if (i == 0) {
							newRow.setBackgroundResource(R.drawable.bg_list_top);
						} else if (i == languages.size() - 1) {
							newRow.setBackgroundResource(R.drawable.bg_list_bottom);
						} else {
							newRow.setBackgroundResource(R.drawable.bg_list_item);
						}
						Button playVideoBtn = (Button)newRow.findViewById(R.id.changeLanguageBtn);
						playVideoBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Stores the choice and relaunches the activity.
								changeLanguage(language.getName());
							}
						});
						rootLayout.addView(newRow);
					}
					// Same sizing as the sign video list: 48 dp per row, at most five rows.
					int popMultiply = languages.size();
					if (popMultiply > 5) {
						popMultiply = 5;
					}
					int height = popMultiply * 48;
					float width1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
					float height1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
					popover.setContentSizeForViewInPopover(new Point((int)width1, (int)height1));
					popover.showPopoverFromRectInViewGroup(root, VideoListPopover.getFrameForView(buttonLanguage), 
							1, true);
					popover.init(pageNumber);
				}
			});
		}
		
		Button parentsInfoBtn = (Button)findViewById(R.id.parentsBtn);
		parentsInfoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OpenPDF();
			}
		});
	}
	
	/**
	 * Plays the given video file from the expansion file directory in the floating video view.
	 * 
	 * @param video
	 */
	public void playPartialVideo (String video){
		// Builds the path under the expansion file save directory and takes the current fragment's
		// float views if none are held. Only a view registered through setFloatVideoView has this
		// activity as its prepared listener, and only then does onPrepared start playback. The
		// white background covers the view until onPrepared makes it transparent.
		lastVideoPlayed = video;
		String videoPath = Helpers.getSaveFilePath(this) + "/" + video;
		getFloatViews();
		if(floatVideoView != null){
			floatVideoView.setBackgroundColor(Color.WHITE);
			floatVideoView.setVideoPath(videoPath);
		}
	}
	
	/**
	 * Stops all current playing VideoViews in the Fragments.
	 */
	public void stopPlaybacksFloatViews(){
		// Visits the positions of every live fragment, wherever the pager is.
		for(Integer i : pageFragmentsHt.keySet()){
			PageFragment fragment = pageFragmentsHt.get(i);
			if(fragment != null){
				// Only stops the videos; the float references held by this activity stay as they
				// are.
				VideoView videoView = fragment.getFloatVideoView();
				if(videoView != null){
					videoView.stopPlayback();
				}
			}
		}
	}
	
	/**
	 * Takes the floating element, animation and video view from the current fragment,
	 * if no float video view is set yet.
	 */
	public void getFloatViews(){
		// A null fragment, such as at the end page, leaves all three references unchanged.
		if(floatVideoView == null){
			PageFragment fragment = pageFragmentsHt.get(viewPager.getCurrentItem());
			if(fragment != null){
				floatVideoElement = fragment.getFloatElement();
				floatViewMinimizeAnimation = fragment.getFloatViewMinimizeAnimation();
				floatVideoView = fragment.getFloatVideoView();
			}
		}
	}
	
	@Override
	public void popoverViewWillDismiss(PopoverView view) {
		buttonSettings.setSelected(false);
		buttonSignVideos.setSelected(false);
		if(buttonLanguage != null){
			buttonLanguage.setSelected(false);
		}
		
	}
	
	/**
	 * Called when the language change from list.
	 * 
	 * @param newLanguageName - changes the language of the current QBook and refreshes everything.
	 * 
	 */
	public void changeLanguage(String newLanguageName){
		// commit writes synchronously, so the relaunched activity reads the new language in
		// onCreate.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CURRENT_LANGUAGE, newLanguageName);
		editor.commit();
		// The launch intent is the package's launcher activity, with CLEAR_TOP. It carries
		// IsRefresh and the current one-based page for onCreate to restore.
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.putExtra("IsRefresh", true);
		i.putExtra("RefreshPageNumber", pageNumber);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	
	/**
	 * playMainvideo - for SignLanguages
	 */
	public void playMainVideo(){
		// Plays the first asset of the float element tagged main_video, posted to the UI thread.
		// Nothing happens outside sign-language mode or without a float element.
		if(filterOptions.getIsSignLanguageMode()){
			Element element = floatVideoElement;
			if(element != null){
				for(Asset asset : element.getAssets()){
					if(asset.getAdditionalInfo().equals("main_video")){
						final String videoName = asset.getFilename();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								playPartialVideo(videoName);
							}
						});
						break;
					}
				}
			}
		}
	}
	
	/**
	 * initPageThumbMenu will initialize and layout the PageThumbs at the bottom of the screen.
	 * 
	 * @param context
	 * @param root
	 */
	private void initPageThumbMenu (Context context, ViewGroup root) {
		// The strip is 120 dp tall and starts with its top at the screen height. On a 1920 px
		// screen with a 360 px strip, the hidden y is 1920 and the visible y is 1560.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, this.getResources().getDisplayMetrics());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
		params.topMargin=usableHeight;
		thumbMenuGonePos = params.topMargin;
		thumbMenuVisiblePos = thumbMenuGonePos - params.height;
		pageThumbsMenu = new FrameLayout(context);
		pageThumbsMenu.setBackgroundResource(R.drawable.bottom_menu_background_shape);
		listView = new HorizontalListView(context, null);
		listView.setSelection(0);
		pageThumbsMenu.addView(listView);
		root.addView(pageThumbsMenu,params);
		listView.setOnItemClickListener(this);
		// This database and the cursor below stay open while the strip uses them. onDestroy closes
		// both through the adapter's cursor.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String pageThumbsSql = PAGE_THUMBS_SQL;
		// With the end page enabled, the query adds the extra row so the strip has as many items
		// as the pager.
		Boolean hasPlayStorePage = Boolean.parseBoolean(getString(R.string.HasPlayStorePage));
		if(hasPlayStorePage){
			pageThumbsSql = PAGE_THUMBS_SQL_ENDPAGE;
		}
		Cursor cursor = db.rawQuery(pageThumbsSql, new String[]{currentLanguage});
		PageThumbsAdapter adapter = new PageThumbsAdapter(context, cursor, true, book.getScaleFactor());
		listView.setAdapter(adapter);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The tutorial dialog shows until it has been dismissed once. Dismissing it any way, with
		// the close button or otherwise, stores false.
		Boolean showTutorial = settings.getBoolean(SHOW_WELCOME_SCREEN, true);
		if(showTutorial){
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.tutorial);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			ImageView closeButton = (ImageView) dialog.findViewById(R.id.btnClose);
			closeButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            dialog.dismiss();
		        }
		    });
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(SHOW_WELCOME_SCREEN, false);
					editor.commit();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Toggles the visibility of PageThumbs and ActionButtons-Bar.
	 */
	private void showOrHideExtras(){
		// Flips the shared flag, then animates both bars over 250 ms from their current y to the
		// target for the new state. Starting from the current y means a toggle in the middle of an
		// animation reverses from where the bar is.
		if(uiMenuVisibility == View.VISIBLE){
			uiMenuVisibility = View.GONE;
			ObjectAnimator animationUIMenu = ObjectAnimator.ofFloat(uiMenu, "y", uiMenu.getY(), uiMenuGonePos);
			animationUIMenu.setDuration(250);
			animationUIMenu.start();
		}else{
			uiMenuVisibility = View.VISIBLE;
			ObjectAnimator animationUIMenu = ObjectAnimator.ofFloat(uiMenu, "y", uiMenu.getY(), uiMenuVisiblePos);
			animationUIMenu.setDuration(250);
			animationUIMenu.start();
		}
		
		ObjectAnimator animationPageThumbMenu;
		if(uiMenuVisibility == View.VISIBLE){
			animationPageThumbMenu = ObjectAnimator.ofFloat(pageThumbsMenu, "y", pageThumbsMenu.getY(), thumbMenuVisiblePos );
		}else{
			animationPageThumbMenu = ObjectAnimator.ofFloat(pageThumbsMenu, "y", pageThumbsMenu.getY(), thumbMenuGonePos);
			
		}
		animationPageThumbMenu.setDuration(250);
		animationPageThumbMenu.start();
	}
	
	/**
	 * Sets AutoPlay-Mode for PageScrolling.
	 * During AutoPlay the pager cannot be scrolled by the user and a stop button is shown.
	 * 
	 * @param autoplay
	 */
	private void setAutoPlay(boolean autoplay){
		isAutoPlay = autoplay;
		Button startStopBtn = (Button)findViewById(R.id.startStopBtn);
		ViewGroup root = (ViewGroup) viewPager.getRootView();
		((QBookViewPager)viewPager).setIsScrollEnabled(!autoplay);
		String action = "";
		if(isAutoPlay==true){
			startStopBtn.setBackgroundResource(R.drawable.button_stop);
			action = AUTO_PLAY_TURNED_ON;
			
			// The extra stop button copies the start button's measured size and sits at the top
			// right with 10 px margins. The menu is brought to the front so it stays above it.
			FrameLayout.LayoutParams stopButtonparams=new FrameLayout.LayoutParams(startStopBtn.getWidth(), startStopBtn.getHeight());
			stopButtonparams.gravity=Gravity.TOP | Gravity.RIGHT;
			stopButtonparams.topMargin = 10;
			stopButtonparams.rightMargin = 10;
			stopButton = new Button(this);
			stopButton.setBackgroundResource(R.drawable.button_stop);
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Works only while canStop is true. It stops the shared foreground player
					// before turning auto play off.
					if(canStop) {
						MediaPlayer mediaPlayer = AudioPlayer.getSharedForegroundPlayer();
						mediaPlayer.stop();
						setAutoPlay(false);
					}
				}
			});
			root.addView(stopButton, stopButtonparams);
			uiMenu.bringToFront();
		} else {
			// Cancelling the pending turn stops a queued runnable from moving the page after auto
			// play has ended.
			if(reservedPageTurningRun != null){
				handler.removeCallbacks(reservedPageTurningRun);
				reservedPageTurningRun = null;
			}
			root.removeView(stopButton);
			stopButton = null;
			startStopBtn.setBackgroundResource(R.drawable.button_start);
			action = AUTO_PLAY_TURNED_OFF;
		}
		
		// Listeners receive the new state together with the current one-based page.
		Intent notificationIntent = new Intent(action);
		notificationIntent.putExtra(PAGE_NUMBER, pageNumber);
		notificationIntent.putExtra(IS_AUTO_PLAY_ON, isAutoPlay);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.sendBroadcast(notificationIntent);
	}
	
	
	/**
	 * Handles external click on startup-Button of the ActionButton Bar.
	 */
	private void startStopAutoPlay(){
		if(isAutoPlay){
			Log.i(TAG, "stop AutoPlay");
			setAutoPlay(false);
		}else{
			setAutoPlay(true);
		}
	}
	
	@Override
	protected void onPause(){
		// Stops every fragment's float video and ends auto play before the activity leaves the
		// foreground. Ending auto play also broadcasts AUTO_PLAY_TURNED_OFF.
		stopPlaybacksFloatViews();
		if(isAutoPlay) {
			setAutoPlay(false);
		}
		super.onPause();
	}
	
	/*
	 * Open Page related to the clicked page in the pageThumbsMenu.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		
		Log.i(TAG, "Open page position " + pos + "     id: " + id);
		// Thumb positions equal pager positions, because both are zero-based and ordered by page
		// number. Tapping the current page does nothing; otherwise a playing float video is
		// stopped, the tapped thumb is tinted red and the pager jumps.
		if(pos != viewPager.getCurrentItem()){
			if(floatVideoView != null){
				if(floatVideoView.isPlaying()){
					floatVideoView.stopPlayback();
				}
			}
			view.setBackgroundColor(Color.RED);
			viewPager.setCurrentItem(pos);
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Float views are taken from the current fragment only when none are held, and only then
		// resumed.
		if(floatVideoView == null){
			getFloatViews();
			if(floatVideoView != null){
				floatVideoView.resume();
			}
		}
		Log.i("Kiwa_i", "Lastest video played: " + lastVideoPlayed + ", vidoeView is null:" + (floatVideoView == null));
		try{
			// Dims the system bars. The current fragment is then asked to load if it still needs
			// to.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			if(pageFragmentsHt != null){
				PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
				if(pageFragment != null){
					pageFragment.startLoadingIfRequired();
				}else{
					Log.i("KIWA_I", "onResume Null!!!??? " + pageFragmentsHt);
				}
			}
		}catch(Exception e){
			// Any exception in the block above relaunches the package's launcher activity with
			// CLEAR_TOP.
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
        }
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Same as onResume: the fragment at the current position is asked to load if it still
		// needs to.
		if(pageFragmentsHt != null){
			PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
			if(pageFragment != null){
				pageFragment.startLoadingIfRequired();
			}else{
				Log.i("KIWA_I", "onRestart Null!!!??? " + pageFragmentsHt);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// One call removes the receiver from all six filters it was registered for.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		AudioPlayer.resetAll();
		// The thumbnail bar's cursor and its database stay open for as long as the activity.
		Cursor thumbsCursor = ((PageThumbsAdapter) listView.getAdapter()).getCursor();
		// The cursor's database is the one opened in initPageThumbMenu, so both are released here.
		thumbsCursor.close();
		((SQLiteCursor) thumbsCursor).getDatabase().close();
		Iterator<Integer> it = pageFragmentsHt.keySet().iterator();
		while (it.hasNext()){
			Integer key = it.next();
			PageFragment pageFragment = pageFragmentsHt.get(key);
		}
	}
	
	public void onPageScrolled(int position, float ratio, int scrolledPixels) {
		// Runs many times during a scroll and once with ratio 0 and 0 px when a page settles.
		// Every call blocks the stop button and stops the float video.
		setCanStop(false, false);
		Log.i(TAG, "on Page scrolled: " + position + ", " + ratio + ", " + scrolledPixels + " isAutoPlay:" + isAutoPlay + " pageNumber:" + pageNumber);
		if(floatVideoView != null){
			floatVideoView.stopPlayback(); // Stop the float video
		}
		
		// On the settle call for the current page with auto play on, the float references are
		// refreshed and AUTO_PLAY_TURNED_ON is rebroadcast for the new page. For example, after
		// onPageSelected(2) sets pageNumber to 3, the settle call with position 2 matches.
		if(isAutoPlay && (position == pageNumber-1 && ratio == 0 && scrolledPixels == 0)){

			PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
			if(pageFragment != null){
				setFloatVideoElement(pageFragment.getFloatElement());
				setFloatVideoView(pageFragment.getFloatVideoView());
			}
			Intent playPageIntent = new Intent(AUTO_PLAY_TURNED_ON);
			playPageIntent.putExtra(PAGE_NUMBER, pageNumber);
			playPageIntent.putExtra(IS_AUTO_PLAY_ON, isAutoPlay);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.sendBroadcast(playPageIntent);
		}

		// At settle, the end page disables the play button; with 10 book pages, position 10 gives
		// pageNumber 11, which is above 10. Other pages re-enable it only when auto play is
		// allowed. If a fragment exists, its main sign video is started.
		if(position == pageNumber-1 && ratio == 0){
			PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
			if(pageNumber > book.getPages().size()){
				buttonPlay.setEnabled(false); //showEndPage - disable Autoplay;
			}else{
				if(filterOptions.getHasAutoPlay() == true){
					buttonPlay.setEnabled(true); 
				}
			}
			
			if(pageFragment != null){
				setFloatVideoElement(pageFragment.getFloatElement());
				setFloatVideoView(pageFragment.getFloatVideoView());
				setFloatViewMinimizeAnimation(pageFragment.getFloatViewMinimizeAnimation());
				playMainVideo();
				Log.i("Kiwa_I", "playMainVideo from MainActivity");
			}
		}
	}
	
	/*
	 * Broadcasts a page change and keeps the page thumb selection in sync.
	 * 
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#
	 * onPageSelected(int)
	 */
	public void onPageSelected(int position) {
		Log.i(TAG, "onPageSelected: " + position);
		// pageNumber only changes when the position really differs, after PAGE_CHANGED is
		// broadcast with the new number. The thumb strip is resynced only if its selection
		// differs.
		int newPageNumber = position + 1;
		if (newPageNumber != pageNumber){
			Log.i(TAG, "Page Changed from " + pageNumber + " to " + newPageNumber);
			Intent pageIntent = new Intent(PAGE_CHANGED);
			pageIntent.putExtra(PAGE_NUMBER, newPageNumber);
			pageIntent.putExtra(IS_AUTO_PLAY_ON, isAutoPlay);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.sendBroadcast(pageIntent);
			pageNumber = newPageNumber;
			if(listView.getSelectedItemPosition() != position){
				listView.setSelection(position);
				((PageThumbsAdapter) listView.getAdapter()).setSelectedItem(position);
				((PageThumbsAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	/*
	 * Dragging ends the current text block, settling starts loading the new fragment.
	 * 
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#
	 * onPageScrollStateChanged(int)
	 */
	public void onPageScrollStateChanged(int state) {
		// When the user starts dragging, a page is changing notification is sent, so the page's
		// sounds and text playback stop.
		if(state == ViewPager.SCROLL_STATE_DRAGGING){
			Log.i(TAG, "ScrollDragging: canStop");
			setCanStop(false, false);
			Intent playPageIntent = new Intent(PAGE_IS_CHANGING);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.sendBroadcast(playPageIntent);
		}else if(state == ViewPager.SCROLL_STATE_IDLE){
			Log.i(TAG, "ScrollIdle: canStop");
		}else if(state == ViewPager.SCROLL_STATE_SETTLING){
			// The pager's current item is already the page being settled on, so that fragment is
			// asked to load.
			PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
			if(pageFragment != null){
				pageFragment.startLoadingIfRequired();
				Log.i("KIWA_I", "Loading new fragment" );
			}
		}
	}
	
	public int getCurrentPageNumber(){
		// Converts the zero-based pager position to a one-based page number.
		return viewPager.getCurrentItem() + 1;
	}
	
	
	abstract public double getMarginIncreaseFactor();
	
	
	abstract public int getTextGravity();
	
	
	String getTargetDevice() {
		return getString(R.string.target_device);
	}
	
	String getVersion() {
		// Returns the package's version name, or "unknown" when the package lookup fails.
		String version = "unknown";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return version;
	}
	
	/**
	 * Supplies one PageFragment per book page, plus a trailing EndPageFragment when the end page
	 * is enabled.
	 */
	class PageFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
		
		public PageFragmentStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// With the end page enabled, 12 pages give 13 positions; without it, 12.
			Boolean hasPlayStorePage = Boolean.parseBoolean(getString(R.string.HasPlayStorePage));
			int pageCount = (book == null) ? 0 : book.getPages().size();
			return hasPlayStorePage ? pageCount + 1 : pageCount;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every fragment as gone on notifyDataSetChanged,
			// so all are recreated.
			return POSITION_NONE;
		}
		
		@Override
		public Fragment getItem(int position) {
			Log.i("KIWA_I", "Get fragment at " + position);
			Fragment fragment;
			// The position after the book's pages (there only with HasPlayStorePage) is an
			// EndPageFragment, and it is never stored in pageFragmentsHt. Lookups for that position
			// therefore return null.
			if(position == book.getPages().size()){
				fragment = EndPageFragment.newInstance(book.getScaleFactor());
			}else{
				int pageNum = position+1;
				fragment = newFragmetForPageNumber(pageNum);
				pageFragmentsHt.put(position, (PageFragment) fragment);
			}
			return fragment;
		}

		/**
		 * Loads the page's thumbnail blob by zero-based offset and decodes it to a bitmap. The
		 * bitmap stays null when no row matches. The fragment for the page is then created and
		 * given that bitmap as its low-res image.
		 */
		public PageFragment newFragmetForPageNumber(int pageNumber){
			SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor cursor = db
					.rawQuery(
							PAGE_THUMB_IMAGE_SQL,
							new String[] { currentLanguage, "" + (pageNumber - 1) });
			Bitmap bitmap = null;
			while (cursor.moveToNext()) {
				byte[] imageBytes = cursor.getBlob(0);
				bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
						imageBytes.length);
			}
			cursor.close();
			db.close();
			PageFragment fragment = PageFragment.newInstance(book.getPages().get(pageNumber - 1), QbookMainActivity.this);
			fragment.setLowResImage(bitmap);
			
			// Only the fragment of the page the pager shows is marked to load right away. Other
			// fragments start loading later through startLoadingIfRequired.
			if(pageNumber - 1 == viewPager.getCurrentItem()){
				Log.i("KIWA_I", "This is the fragment of the page shown!");
				fragment.setLoadReserved(true);
			} else {
				fragment.setLoadReserved(false);
				Log.i("KIWA_I", "Already fragments exists " + pageFragmentsHt);
			}
			return fragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Unloads the page's elements and drops the position from pageFragmentsHt. End page
			// fragments fail the instanceof check and are left alone.
			super.destroyItem(container, position, object);
			if(object instanceof PageFragment){
				PageFragment fragment = (PageFragment)object;
				fragment.getPage().unloadElements();
				pageFragmentsHt.remove(position);
				Log.i("KIWA_I", "Destroy fragment at " + position);
				Log.e("MAIN", "Destroy PageFragment at pos: " + position);
			}
		}
	}
	
	
	/**
	 * Parses each entry as a decimal int and throws NumberFormatException on any non-numeric
	 * entry. For example, {"0", "12", "30"} becomes {0, 12, 30}.
	 */
	private int[] convert(String[] arr){
		int[] numbers = new int[arr.length];
		for(int i = 0; i < arr.length; i++){
			numbers[i] = Integer.parseInt(arr[i]);
		}
		return numbers;
	}
	
	public void goHome(){
		// Item 0 is the first page. onPageSelected then broadcasts the change if the page differs.
		viewPager.setCurrentItem(0);
	}
	
	
	/**
	 * This is the convenient Sign Language method for starting playing the New Zealand Sign Video
	 */
	public void playNZVideo(){
		// Always starts at the first page's start time.
		Resources res = getResources();
		String[] startTimesString = res.getStringArray(R.array.NZSignVideoStartTimes);
		currentStartTimes = convert(startTimesString);
		playVideo("videoNZ.mp4", 1, currentStartTimes);
	}
	
	public void goToSignLanguage(){
		// Switches to the first filter flagged for sign language through changeLanguage, which
		// relaunches the app. With no match nothing changes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Cursor cursor = db.rawQuery(SIGNLANGUAGE_SQL, null);
		try{
			String signLanguageFilter = "";
			if(cursor.moveToNext()){
				signLanguageFilter = cursor.getString(0);
			}
			if(!signLanguageFilter.equals("")){
				changeLanguage(signLanguageFilter);
			}
		}finally{
			cursor.close();
		}
		db.close();
	}
	
	public void  playVideo(String videoUrl, int pageNumber, int[] timeCodes){
		Intent intent = new Intent(this, VideoPlayer.class);
		// The pageNumber parameter is one-based and must index within timeCodes. The entry is
		// multiplied by 1000 and rounded, so an entry of 12 starts the player at 12000.
		double timeStart = timeCodes[(pageNumber-1)];
		intent.putExtra("fileName", videoUrl);
		intent.putExtra("startTime", (int) Math.round(timeStart * 1000));
		startActivity(intent);
	}
}
