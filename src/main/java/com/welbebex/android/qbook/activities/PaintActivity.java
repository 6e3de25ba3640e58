/*
 * Runs a full-screen colouring screen in which one sketch image is shown at a time with the user's
 * painting drawn over it. After the first layout pass it derives a scale from the page container,
 * builds the sketch list and sizes a paint view to the page. Brush size, colour and the sketch
 * index are read from default shared preferences on create and written back on destroy. Each
 * sketch's painting is a PNG beside the book file: it is saved before every sketch switch, home,
 * story exit and destroy, and reloaded after each switch. Popovers change the brush colour and
 * width, and a share action composites sketch and painting into a JPEG for a send intent.
 */
package com.welbebex.android.qbook.activities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.SketchImage;
import com.welbebex.android.qbook.popovers.BrushPopover;
import com.welbebex.android.qbook.popovers.ColorPalettePopover;
import com.welbebex.android.qbook.popovers.OptionsPopover;
import com.welbebex.android.qbook.views.PaintModeSupport;
import com.welbebex.android.qbook.views.PaintView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PaintActivity extends BaseActivity implements QBookNotifications, Constants {
	private static final String TAG = "PaintActivity";
	
	private static final boolean USE_SURFACE_VIEW = false;
	
	/**
	 * Index into sketchImages, restored from preferences and saved in onDestroy. A stored index
	 * past the end of the rebuilt list starts again at the first sketch.
	 */
	private int sketchPos = 0;
	List<SketchImage> sketchImages = null; 
	
	/**
	 * Created only in the first global layout callback and null until then, so every handler and
	 * helper that uses it depends on that callback having run first.
	 */
	private PaintModeSupport paintSurfaceView = null;	
	private int brushSize = 25; 										// default brush size is 25
	private int brushColor = Color.MAGENTA;  							// default brush color is magenta
	/**
	 * Path of the book file; its parent directory holds the painting_<index>.png files and the
	 * shared JPEG.
	 */
	String bookPath = null;
	/**
	 * Pixels per 768 page units; the layout callback replaces it with the container's height in
	 * landscape or width in portrait divided by 768, e.g. a 1536-pixel-high landscape container
	 * gives 2.0.
	 */
	double scaleFactor = 1.0;
	
	private ViewGroup uiMenu = null;
	/**
	 * Tracks which end the menu was last animated towards; the view's own visibility is never
	 * changed.
	 */
	private int uiMenuVisibility = View.GONE;
	/**
	 * Target y positions for the menu: -90 dp converted to pixels when hidden, 0 when shown.
	 */
	private int uiMenuGonePos, uiMenuVisiblePos;
	
	/**
	 * Fetched from the application's "Book" attribute and used only for its version name in the
	 * options popover.
	 */
	private Book book = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Window features must be requested before setContentView, otherwise Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);	    
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	    
	    setContentView(R.layout.activity_paint);

	    // restore values
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // Stored values replace the field defaults; the defaults only apply when a key was never
	    // saved.
	    brushSize = settings.getInt(BRUSH_SIZE, brushSize);
	    brushColor = settings.getInt(BRUSH_COLOR, brushColor);
	    sketchPos = settings.getInt(SKETCH_POS, sketchPos);
	    
	    final Intent intent = getIntent();
	    bookPath = intent.getStringExtra("bookPath");
	    scaleFactor = intent.getDoubleExtra("scaleFactor", 1.0);
	    book = (Book) ((QBookApplication)getApplication()).getAttribute("Book");
	    
	    final Activity activity = this;
	    // Chooses the sketch source in the layout callback: files next to bookPath, or the
	    // activity's own assets with sizes taken from the intent.
	    final boolean loadFromAssets = intent.getBooleanExtra("loadFromAssets", false);
	    final RelativeLayout pageContainer = (RelativeLayout) findViewById(R.id.pageContainer);
	    
	    // create the GUI of QBook
	    final ViewGroup rootView = (ViewGroup) pageContainer.getRootView();
	    // The menu must be inflated into the root view first, since the lookups below find its
	    // buttons there.
	    initQBookMenu(this, rootView);
	    
	    // make button "startvideo" not clickable
	    Button startVideoButton = (Button) rootView.findViewById(R.id.startVideoBtn);
	    startVideoButton.setEnabled(false);
	    
	    // create color palette
	    final View paintBtnBackground = rootView.findViewById(R.id.paintBtnBackground);
	    // The swatch behind the colour button always mirrors brushColor, here and after each
	    // palette pick.
	    paintBtnBackground.setBackgroundColor(brushColor);	    
	    final Button paintBtn = (Button) rootView.findViewById(R.id.paintBtn);
	    if (paintBtn != null) {
	    	paintBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	final ColorPalettePopover colorPalettePopover = 
		        			new ColorPalettePopover(activity, R.layout.palette);
		        	// The 434 by 351 dp popover size is converted to pixels for the current
		        	// density.
		        	final float width = TypedValue.
		        			applyDimension(TypedValue.COMPLEX_UNIT_DIP, 434.0f, 
		        					getResources().getDisplayMetrics());
		        	final float height = TypedValue.
		        			applyDimension(TypedValue.COMPLEX_UNIT_DIP, 351.0f, 
		        					getResources().getDisplayMetrics());		        	
		        	colorPalettePopover.setContentSizeForViewInPopover(new Point((int)width, (int)height));
		        	colorPalettePopover.showPopoverFromRectInViewGroup(rootView, 
		        			OptionsPopover.getFrameForView(paintBtn), 
		        			2, // arrow direction
		        			true);
		        	colorPalettePopover.init(brushColor, new OnTouchListener() {
		        		@Override
		    	        public boolean onTouch(View v, MotionEvent event) {
		        			// Converting with COMPLEX_UNIT_PX returns the value unchanged, so x
		        			// and y are simply the touch position in pixels within the touched
		        			// view.
		        			final float x = TypedValue.
		        					applyDimension(TypedValue.COMPLEX_UNIT_PX, event.getX(),
		        							getResources().getDisplayMetrics());
		        					
		        			final float y = TypedValue.
		        					applyDimension(TypedValue.COMPLEX_UNIT_PX, event.getY(),
		        							getResources().getDisplayMetrics());

		        			if (colorPalettePopover.isColorTouched(x, y) == true) {
		    	        		int color = colorPalettePopover.getColorPixel(x, y);
		    	        		// Only fully opaque palette pixels are taken, e.g. 0xFFFF0000 is
		    	        		// accepted and 0x80FF0000 rejected, so touches on transparent
		    	        		// parts of the palette leave the colour as it was.
		    	        		if ((color & 0xFF000000) == 0xFF000000) {
		    	        			brushColor = color;
		    	        			paintBtnBackground.setBackgroundColor(brushColor);
		    	        			colorPalettePopover.setBrushColor(brushColor);
		    	        			paintSurfaceView.setBrushColor(brushColor);
		    	        		}
		        			}
		    	        	
		    	        	// The colour updates live while the finger moves; the popover only
		    	        	// closes when it lifts.
		    	        	if (event.getAction() == MotionEvent.ACTION_UP) {
		    	        		colorPalettePopover.dissmissPopover(true);
		    	        	}
		    	        	// Returning true consumes the down event, which is needed for the
		    	        	// following move and up events to reach this listener.
		    	        	return true;
		    	        }
		    	    });
		        }
		    });
	    }
	    
	    // create brushes
	    final Button brushBtn = (Button) rootView.findViewById(R.id.brushBtn);
	    if (brushBtn != null) {
	    	brushBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	final BrushPopover brushPopover = 
		        			new BrushPopover(activity, R.layout.brush);
		        	final float width = TypedValue.
		        			applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0f, 
		        					getResources().getDisplayMetrics());
		        	final float height = TypedValue.
		        			applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0f, 
		        					getResources().getDisplayMetrics());		        	
		        	brushPopover.setContentSizeForViewInPopover(new Point((int)width, (int)height));
		        	brushPopover.showPopoverFromRectInViewGroup(rootView, 
		        			OptionsPopover.getFrameForView(brushBtn), 
		        			2, // arrow direction
		        			true);
		        	brushPopover.init(brushColor, brushSize, new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Width is a percentage of the popover's maximum: with getMaxWidth()
							// 80 and progress 50, 80 * 50 * 0.01 = 40. The paint view only gets
							// the new width when the drag ends.
							brushSize = (int) Math.round(brushPopover.getMaxWidth() * seekBar.getProgress() * 0.01); 
							paintSurfaceView.setBrushWidth(brushSize);
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// do nothing here
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// While dragging only brushSize and the preview change; the paint view
							// keeps the old width until onStopTrackingTouch.
							brushSize = (int) Math.round(brushPopover.getMaxWidth() * progress * 0.01);
							brushPopover.setBrushSize(brushSize);
						}
					});		        	
		        }
		    });
	    }

	    // create delete button
	    Button deleteBtn = (Button) rootView.findViewById(R.id.deleteBtn);
	    if (deleteBtn != null) {
	    	deleteBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            // build alert dialog
		    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		builder.setTitle(R.string.remove_painting_title);
		    		builder.setMessage(R.string.remove_painting_message);
		    		builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			        		dialog.dismiss();
			        		// Clears the view only; the painting file for this index is
			        		// overwritten with the empty painting on the next save.
			        		paintSurfaceView.deletePainting();    
			    		}
		    		});
		    		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			        		dialog.dismiss();
			    		}
		    		});
		    		
		    		// create alert dialog
		    		AlertDialog alert = builder.create();
		    		alert.show();
		        }
		    });
	    }
	    
	    // create share button
	    Button shareBtn = (Button) rootView.findViewById(R.id.shareBtn);
	    if (shareBtn != null) {
	    	shareBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	final QBookApplication application = (QBookApplication) getApplication();			        	
		        	final CharSequence appName = application.getPackageManager().
		        			getApplicationLabel(application.getApplicationInfo());
		        	final File bookFilePath = new File(bookPath);
		        	final File bookDirPath = bookFilePath.getParentFile();
		    		// Named after the app label in the book's directory, so each share overwrites
		    		// the same file.
		    		final File file = new File(bookDirPath, appName + ".jpg");
		    		
		    		// get painting
		    		Bitmap bmp = Bitmap.createBitmap(
		    				paintSurfaceView.getSketchBitmap().getWidth(), 
		    				paintSurfaceView.getSketchBitmap().getHeight(), 
		    				Bitmap.Config.ARGB_8888);
		    		Canvas canvas = new Canvas(bmp);
		    		canvas.drawColor(Color.WHITE);
		    		canvas.drawBitmap(paintSurfaceView.getSketchBitmap(), 0, 0, null);
		    		canvas.drawBitmap(paintSurfaceView.getPaintBitmap(), 0, 0, null);			    		
		    		
		    		// create mail message
		    		Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_SUBJECT, 
							String.format(getString(R.string.painting_mail_subject), appName));
					// The body string is formatted with an HTML link to the app's store page built
					// from its package name, wrapped in a heading and converted with
					// Html.fromHtml.
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<h1>" +
							String.format(getString(R.string.painting_mail_body), 
									"<a href=\"https://play.google.com/store/apps/details?id="
										+ application.getPackageName()
										+ "\">" + appName + "</a>") +
							"</h1>"));

					// store painting
					try {
			    		FileOutputStream out = new FileOutputStream(file);
			    		// JPEG at quality 65 keeps the attachment small; the file is written
			    		// before the Uri is attached.
			    		bmp.compress(Bitmap.CompressFormat.JPEG, 65, out);
			        	out.close();
			        	
			        	// attach painting
				        Uri uri = Uri.parse("file://" + file.getAbsolutePath());
				        intent.putExtra(Intent.EXTRA_STREAM, uri);
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}
					// The composite bitmap is freed once written; the intent carries only the file
					// Uri.
					bmp.recycle();      

					// show share dialog 
					startActivity(intent);
		        }
		    });
	    }
	    
	    // create "back" button
	    Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
	    if (backBtn != null) {
	    	backBtn.setOnClickListener(new View.OnClickListener() {
		        // Order matters: saving before sketchPos changes stores the painting under the
		        // index it belongs to, and loading after showSketchImage fills the view for the
		        // new index.
		        public void onClick(View v) {
		        	// save current sketch
		        	savePainting();
		        	
		    		// show previous sketch image
		        	--sketchPos;
		    		// Wraps backwards from the first sketch to the last, e.g. with 5 sketches
		    		// index 0 becomes 4.
		    		if (sketchPos < 0) {
		    			sketchPos = sketchImages.size() - 1;
		    		}
		    		showSketchImage();
		    		
					// load painting
					loadPainting();
		        }
		    });
	    }
	    
	    // create "forward" button
	    Button forwardBtn = (Button) rootView.findViewById(R.id.forwardBtn);
	    if (forwardBtn != null) {
	    	forwardBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// save current sketch
		        	savePainting();

		        	// show next sketch image
		        	if (++sketchPos == sketchImages.size()) {
		    			sketchPos = 0;
		    		}
		    		showSketchImage();
		    		
					// load painting
					loadPainting();
		        }
		    });
	    }
	    
	    // initialize the Parents Button - action after the user press Parents Button
	    Button parentsBtn = (Button) findViewById(R.id.parentsBtn);
	    parentsBtn.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        //Start the pdf viewing
	        OpenPDF();
	      }
	    });
	    
	    // process window changes
	    rootView.getViewTreeObserver().addOnGlobalLayoutListener(
	    		new ViewTreeObserver.OnGlobalLayoutListener() { 
		    	// Runs only once: the listener removes itself on the first layout, when
		    	// pageContainer has its real size, which the scale and the paint view size both
		    	// need.
		    	@SuppressWarnings("deprecation")
				@Override
	    		public void onGlobalLayout() {
		    		// evaluate device orientation
		    		final DisplayMetrics dm = new DisplayMetrics();
		    		final WindowManager wm = 
		    				(WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		    		wm.getDefaultDisplay().getMetrics(dm);
		    		// check if the screen is wider than it is high
		    		Boolean isLandscape = (dm.widthPixels > dm.heightPixels);
		    		// remove the global layout listener
		    		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);		    		

		        	if (isLandscape == true) {
		        		// Scale follows the screen's shorter side, e.g. a portrait container 1536
		        		// pixels wide gives 2.0.
		        		scaleFactor = pageContainer.getHeight() / 768.0;
		        	} else {
		        		scaleFactor = pageContainer.getWidth() / 768.0;
		        	}
					
					if (loadFromAssets == false) {
						sketchImages = SketchImage.getSketchImages(bookPath, scaleFactor);
					} else {						
						// Asset sketch sizes come from intent extras, defaulting to 1024 by 768 in
						// landscape and 768 by 1024 in portrait.
						double width = intent.getDoubleExtra("sketchWidth", 1024);
				        double height = intent.getDoubleExtra("sketchHeight", 768);
				        if (isLandscape == false) {
				        	width = intent.getDoubleExtra("sketchWidth", 768);
				        	height = intent.getDoubleExtra("sketchHeight", 1024);
				        }			        	
						sketchImages = SketchImage.getSketchImages(activity, scaleFactor, width, height);
					}

					// A stored sketchPos from a book with more sketches starts again at the first one.
					if (sketchPos >= sketchImages.size()) {
						sketchPos = 0;
					}
					// Only this sketch's proportions set the view size; later sketches are shown
					// in the same view.
					SketchImage sketchImage = sketchImages.get(sketchPos);
					// calculate size of the painting view
					final RelativeLayout.LayoutParams pageParams= 
							new RelativeLayout.LayoutParams(
									(int) Math.round(pageContainer.getHeight() * sketchImage.getWidth() / sketchImage.getHeight()), 
									pageContainer.getHeight());
					pageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					// The paint view has to exist before showSketchImage and loadPainting, which
					// both use it.
					paintSurfaceView = new PaintView(activity, pageParams.width, pageParams.height, brushSize, brushColor);
			    	// show current sketch image
	        		showSketchImage();
					// load painting to be painted
					loadPainting();
					
					// add the painting view
					pageContainer.addView((View) paintSurfaceView, pageParams);
			    	
			    	// get Menu to front
			        uiMenu.bringToFront();
	    		}
	    	}
	    );

	    Log.d("KIWA_D", "OnCreate!");
    }
    
    /**
     * create the GUI of QBook
     * @param rootView
     */
    private void initQBookMenu(final Context context, final ViewGroup rootView) {
    	// create menu
	    LayoutInflater inflater = getLayoutInflater();
	    // Passing rootView as parent attaches the inflated menu to it directly.
	    inflater.inflate(R.layout.menu, rootView);
	    
	    uiMenu = (ViewGroup) findViewById(R.id.uiMenu);
	    uiMenuVisibility = View.GONE;
	    // Hidden position is 90 dp above the top, e.g. -180 pixels at density 2.
	    uiMenuGonePos = (int) TypedValue.
	    		applyDimension(TypedValue.COMPLEX_UNIT_DIP, -90.0f, 
	    				getResources().getDisplayMetrics());
	    uiMenuVisiblePos = 0;

	    // create handle
	    Button handleButton = (Button) findViewById(R.id.handleButton);
	    handleButton.setOnClickListener(new OnClickListener() {
	    	@Override 
	    	public void onClick(View v) {
	    		showOrHideExtras();
	    	}
	    });
	    
	    // create home button
	    final Button homeBtn = (Button) findViewById(R.id.homeBtn);
	    homeBtn.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// save current sketch
	        	savePainting();
	    		
	    		// The home request goes out as a local broadcast, and this activity finishes 250
	    		// ms later from a handler on the main thread.
	    		Intent newIntent = new Intent(MAIN_ACTIVITY_GO_HOME);
	    		LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
	    		
		    	Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 250);		    		
	    	}
	    });
	    
	    // create story button
	    Button storyBtn = (Button) rootView.findViewById(R.id.storyBtn);
	    // The story button saves the current painting and simply finishes this activity.
	    storyBtn.setEnabled(true);
	    if (storyBtn != null) {
	    	storyBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// save current sketch
		        	savePainting();
		        	
		        	finish();
		        }
		    });
	    }  
	    
	    // make button "paintbrush" not clickable
	    Button paintBrushButton = (Button) findViewById(R.id.paintbrushBtn);
	    paintBrushButton.setEnabled(false);

	    // make button "startstop" not clickable
	    Button startStopButton = (Button) findViewById(R.id.startStopBtn);
	    startStopButton.setEnabled(false);
	    
	    // make button "record" not clickable
	    Button recordButton = (Button) findViewById(R.id.recordBtn);
	    recordButton.setEnabled(false);
	    
	    // create settings button
	    final Button settingsBtn = (Button) findViewById(R.id.settingsBtn);
	    settingsBtn.setOnClickListener(new OnClickListener() {
	    	@Override
			public void onClick(View v) {
				final OptionsPopover popoverView = new OptionsPopover(context, R.layout.options);				
				final float width = TypedValue.
						applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0f, 
								getResources().getDisplayMetrics());
				final float height = TypedValue.
						applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360.0f, 
								getResources().getDisplayMetrics());				
				popoverView.setContentSizeForViewInPopover(new Point((int)width, (int)height));	    		
				popoverView.showPopoverFromRectInViewGroup(rootView, 
						OptionsPopover.getFrameForView(settingsBtn), 
						1, // arrow direction
						true);
				// Shows the app's versionName, the book's version name in parentheses, then the
				// target device string.
				popoverView.init(getVersion() + "(" + book.getVersionName() + ") " + 
	    				getString(R.string.target_device));
			}
	    });	    
    }
    
    /**
     * Returns the installed versionName, or "unknown" when the package lookup fails.
     */
    String getVersion() {
        String version = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return version;    	
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
        // Dims the system bars again on every resume.
        View decorView = getWindow().getDecorView();
        // dim the system bars
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);;		
	}		

	/**
	 * Toggles the menu by animating its y position over 250 ms, starting from its current y, so a
	 * tap mid-animation reverses from wherever the menu is.
	 */
	private void showOrHideExtras() {
		ObjectAnimator anim = null;

		if (uiMenuVisibility == View.VISIBLE) {
			uiMenuVisibility = View.GONE;
			anim = ObjectAnimator.ofFloat(uiMenu, "y", uiMenu.getY(), uiMenuGonePos); 
		} else {
			uiMenuVisibility = View.VISIBLE;
			anim = ObjectAnimator.ofFloat(uiMenu, "y", uiMenu.getY(), uiMenuVisiblePos); 
		}
		anim.setDuration(250);
		anim.start();
	}
	
    @Override 
    protected void onDestroy() {
        // Saving comes before the paint view is recycled, since savePainting reads its bitmap.
        super.onDestroy();
        
        // save current sketch
    	savePainting();
    	
    	// store values
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(BRUSH_SIZE, brushSize);
	    editor.putInt(BRUSH_COLOR, brushColor);
	    editor.putInt(SKETCH_POS, sketchPos);
	    // commit writes the values synchronously before the activity goes away.
	    editor.commit();
    	
    	// recycle
    	if (paintSurfaceView != null) {
    		paintSurfaceView.recycle();
    	}
    }
    
	private void showSketchImage() {
		// sketchPos must already be within the list; the navigation buttons and the layout
		// callback keep it there.
		SketchImage sketchImage = sketchImages.get(sketchPos);
		paintSurfaceView.setSketchImage(sketchImage);
	}
	
	private void savePainting() {
		// Any failure here, including an unwritable directory or a paint view not yet created, is
		// only logged.
		try {
			// create output file
    		Bitmap paint = paintSurfaceView.getPaintBitmap();
	    	File bookFilePath = new File(bookPath);
	    	File bookDirPath = bookFilePath.getParentFile();
			// Files are keyed by list position, e.g. sketchPos 2 gives painting_2.png, so a
			// painting follows the index, not the sketch image.
			File file = new File(bookDirPath, "painting_" + sketchPos + ".png");
    		FileOutputStream out = new FileOutputStream(file);	    		
    		// PNG is lossless and the quality value is ignored; it keeps the alpha channel so only
    		// the strokes are stored.
    		paint.compress(Bitmap.CompressFormat.PNG, 100, out);
        	out.close();
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}
	
	private void loadPainting() {
		try {
			File bookFilePath = new File(bookPath);
	    	File bookDirPath = bookFilePath.getParentFile();
			File file = new File(bookDirPath, "painting_" + sketchPos + ".png");
			// Without a file the view is cleared, so strokes from the previous sketch never carry
			// over.
			if (file.exists() == true) {
				Bitmap paint = BitmapFactory.decodeFile(file.getAbsolutePath());
				paintSurfaceView.paintBitmap(paint);
				// The decoded bitmap is freed right after being handed to the paint view.
				paint.recycle();
			} else {
				paintSurfaceView.deletePainting();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}
	
}
