/*
 * Models one element of a page: its type code, its place on the page and its own scale, plus child
 * data read from SQLite tables keyed by the element's id. The constructor stores only the row
 * values, and all lists stay null until loadAssets runs. loadAssets fills the assets and basic
 * interactions for every type, then reads audio, animation or text data chosen by the type code.
 * unloadAssets drops the assets, interactions and animation options, so the next loadAssets call
 * queries the database again.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Element extends AbstractVisibleQBookObject {

	/**
	 * Each value joins min_button, a vertical side and a horizontal side with semicolons.
	 */
	public static final  String MINIMISE_TOP_LEFT = "min_button;top;left";
	public static final  String MINIMISE_TOP_RIGHT = "min_button;top;right";
	public static final  String MINIMISE_BOTTOM_LEFT = "min_button;bottom;left";
	public static final  String MINIMISE_BOTTOM_RIGHT = "min_button;bottom;right";
	/**
	 * Float division keeps the fraction: the height is 620/10 = 62.0 and the width is 600/10 =
	 * 60.0.
	 */
	public static final float MINIMISE_BUTTON_HEIGHT = 620F/10F;
	public static final float MINIMISE_BUTTON_WIDTH = 600F/10F;
	
	public static final int MINIMISE_MARGIN = 1;
	
	// Elements types
	public static final int TYPE_IMAGE_ZONE = 1;
	/**
	 * Only the animation (2), audio (100) and text (300) codes make loadAssets read extra tables;
	 * every other code gets just assets and basic interactions.
	 */
	public static final int TYPE_ANIMATION_ZONE = 2;
	public static final int TYPE_AUDIO_ZONE = 100;
	public static final int TYPE_VIDEO_ZONE = 200;
	public static final int TYPE_PARTIAL_VIDEO_HOLDER = 201;
	public static final int TYPE_TEXT_ZONE = 300;
	public static final int TYPE_LINK_ZONE = 500;
	public static final int TYPE_SIGN_VIDEO_BUTTON = 5001;
	
	private static final long serialVersionUID = 1001001001009L;
	/**
	 * The assets are linked to the element through elements_assets, and ORDER BY sort_order fixes
	 * the order of the assets list.
	 */
	private static final String ASSETS_SQL_STR = 
		"SELECT  a.unique_id, identifier, type, width, height, duration, scale, filename, ea.additional_info " +
		" FROM assets a, elements_assets ea " +
		"WHERE ea.asset_id=a.unique_id AND ea.element_id=? ORDER BY sort_order";
	
	/**
	 * SELECT * rows are read by column position in loadAssets, so the order of the table's columns
	 * must match that code.
	 */
	private static final String BASIC_INTERACTIONS_SQL_STR = 			
		"SELECT * FROM basic_interactions WHERE element_id = ?";
	
	/**
	 * Only the first row of this result is read.
	 */
	private static final String AUDIO_OPTIONS_SQL_STR = 			
		"SELECT DISTINCT loop, auto_start FROM audio_options WHERE element_id = ?";
	
	private static final String ANIMATION_OPTIONS_SQL_STR = 			
		"SELECT * FROM animation_options WHERE element_id = ?";
	
	private static final String TEXT_TIMINGS_SQL_STR = 			
		"SELECT * FROM text_timings WHERE element_id = ?";
	
	private static final String SUB_TEXTS_SQL_STR = 			
		"SELECT * FROM sub_texts WHERE element_id = ?";
	/**
	 * The Page containing this element
	 */
	private Page page;

	/**
	 * An integer specifying the z-order of the element among the other elements of the page
	 */
	private int zOrder;
	
	/**
	 * the angle of the rotation of the element
	 */
	private double rotationAngle;
	
	/**
	 * An natural number that indicates the priority of loading the element -
	 * element with higher priority should load first
	 */
	private int loadingPriority;
	
	/**
	 * A positive number that specifies the scale ratio by which the element's assets should be drawn.
	 * That is, 0.5 scales down to half size, 1.0 retains original size and 2.0 doubles it.
	 */
	private double scale;
	
	/**
	 * A boolean flag which indicates whether the element should be initially hidden or not. 
	 */
	private boolean hidden;
	
	/**
	 * element type, one of the TYPE_ constants
	 */
	
	private int type;
	
	/**
	 * elements assets
	 */
	private List<Asset> assets = null;
	
	/**
	 * Both flags stay false unless the element is an audio zone and an audio_options row exists
	 * for it.
	 */
	private boolean audioLoop = false;
	private boolean autoStart = false;
	/**
	 * These lists are null until loadAssets runs; textTimings and subTexts are filled only for
	 * text zones.
	 */
	private List<AnimationOption> animationOptions = null;
	private List<BasicInteraction> basicInteractions = null;
	private List<TextTiming> textTimings = null;
	private List<SubText> subTexts = null;
	private String additionalInfo = "";

	/**
	 * The id, identifier, global scale and geometry go to the superclass; no database work happens
	 * here.
	 */
	Element(int id, String identifier, int type, Page page, int zOrder, 
			double globalScaleFactor, double x, double y, double width, double height, 
			double rotationAngle, int loadingPriority, double scale, boolean hidden, String additionalInfo) {
		super(id, identifier, globalScaleFactor, x, y, width, height);
		this.type = type;
		this.page = page;
		this.zOrder = zOrder;
		this.rotationAngle = rotationAngle;
		this.loadingPriority = loadingPriority;
		this.scale = scale;
		this.hidden = hidden;
		this.additionalInfo = additionalInfo;
	}
	
	public Page getPage() {
		return page;
	}
	public int getzOrder() {
		return zOrder;
	}
	public double getRotationAngle() {
		return rotationAngle;
	}
	public int getLoadingPriority() {
		return loadingPriority;
	}
	public double getScale() {
		return scale;
	}
	public boolean isHidden() {
		return hidden;
	}
	public int getType() {
		return type;
	}

	public List<Asset> getAssets() {
		return assets;
	}

	public List<AnimationOption> getAnimationOptions() {
		return animationOptions;
	}

	public List<BasicInteraction> getBasicInteractions() {
		return basicInteractions;
	}

	public List<TextTiming> getTextTimings() {
		return textTimings;
	}

	public List<SubText> getSubTexts() {
		return subTexts;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}
	
	/**
	 * Returns the value just stored, which is the result of the assignment.
	 */
	public String setAdditionalInfo(String info) {
		return this.additionalInfo = info;
	}
	
	/**
	 * Each query binds the element id as its only parameter, and each cursor is closed in a
	 * finally block even when reading a row throws.
	 */
	public void loadAssets(SQLiteDatabase db) {

		// A non-null assets list means loading already ran, so a repeat call does no queries.
		if (assets != null) return;
		
		Cursor assetsCursor = db.rawQuery(ASSETS_SQL_STR, new String[]{String.valueOf(id)});
		try {
			// The list is created before any row is read, so an element with no linked assets ends
			// with an empty list rather than null.
			assets = new ArrayList<Asset>();
			
			while(assetsCursor.moveToNext()) {
				Asset asset = Asset.GetAssetFromCursor(assetsCursor, this);
				assets.add(asset);
			}
		}
		finally {
			assetsCursor.close();
		}
		
		// load basic interactions
		Cursor interactionsCursor = db.rawQuery(BASIC_INTERACTIONS_SQL_STR, new String[]{String.valueOf(id)});
		try {
			basicInteractions = new ArrayList<BasicInteraction>();
			
			while(interactionsCursor.moveToNext()) {
				int colId = 0;
				int biId = interactionsCursor.getInt(colId++);
				// The second column is read but its value is not kept.
				interactionsCursor.getInt(colId++);
				// Any nonzero integer counts as true; for example 2 gives true and 0 gives false.
				boolean canPlay = interactionsCursor.getInt(colId++) != 0 ? true : false;
				boolean canStop = interactionsCursor.getInt(colId++) != 0 ? true : false;
				boolean repeatable = interactionsCursor.getInt(colId++) != 0 ? true : false;
				int priority = interactionsCursor.getInt(colId++);
				String command = interactionsCursor.getString(colId++);
				
				BasicInteraction basicInteraction = new BasicInteraction(biId, this,
						canPlay, canStop, repeatable, priority, command);
				
				basicInteractions.add(basicInteraction);
			}
		}
		finally {
			interactionsCursor.close();
		}
		
		if (type == TYPE_AUDIO_ZONE) {
			// load audio options
			Cursor audioOptionsCursor = db.rawQuery(AUDIO_OPTIONS_SQL_STR, new String[]{String.valueOf(id)});
			try {
				animationOptions = new ArrayList<AnimationOption>();
				
				// An if rather than a loop: only the first row is used, and with no row both flags
				// keep their false defaults.
				if (audioOptionsCursor.moveToNext()) {
					int colId = 0;
					audioLoop = audioOptionsCursor.getInt(colId++) != 0;
					autoStart = audioOptionsCursor.getInt(colId++) != 0;
				}
			}
			finally {
				audioOptionsCursor.close();
			}
		}		
		
		if (type == TYPE_ANIMATION_ZONE) {
			// load animation options
			Cursor animationOptionsCursor = db.rawQuery(ANIMATION_OPTIONS_SQL_STR, new String[]{String.valueOf(id)});
			try {
				animationOptions = new ArrayList<AnimationOption>();
				
				while(animationOptionsCursor.moveToNext()) {
					int colId = 0;
					int aoId = animationOptionsCursor.getInt(colId++);
					animationOptionsCursor.getInt(colId++);
					int frameInterval = animationOptionsCursor.getInt(colId++);
					int loop = animationOptionsCursor.getInt(colId++);
					// Any nonzero loop value turns looping on.
					boolean loopVal = loop == 0 ? false : true;
					int loopInterval = animationOptionsCursor.getInt(colId++);
					boolean freezesWhenDone = animationOptionsCursor.getInt(colId++) != 0 ? true : false;
					
					AnimationOption animationOption = new AnimationOption(aoId, this,
							frameInterval, loopVal, loopInterval, freezesWhenDone);
					
					animationOptions.add(animationOption);
				}
			}
			finally {
				animationOptionsCursor.close();
			}
		}

		if (type == TYPE_TEXT_ZONE) {
			// load text timings
			
			Cursor textTimingsCursor = db.rawQuery(TEXT_TIMINGS_SQL_STR, new String[]{String.valueOf(id)});
			try {
				textTimings = new ArrayList<TextTiming>();
				
				while(textTimingsCursor.moveToNext()) {
					int colId = 0;
					int ttId = textTimingsCursor.getInt(colId++);
					textTimingsCursor.getInt(colId++);
					String language = textTimingsCursor.getString(colId++);
					double startTime = textTimingsCursor.getDouble(colId++);
					double duration = textTimingsCursor.getDouble(colId++);
					int locInText = textTimingsCursor.getInt(colId++);
					int timingLength = textTimingsCursor.getInt(colId++);
					int trackNumber = textTimingsCursor.getInt(colId++);
					// The command column is found by name, so its value does not depend on the
					// columns that come before it.
					colId = textTimingsCursor.getColumnIndex("command");
					String command = textTimingsCursor.getString(colId);
					TextTiming textTiming = new TextTiming(ttId, this,
							 language,  startTime,  duration,  locInText,  timingLength,  trackNumber,  command);
					textTimings.add(textTiming);
				}
			}
			finally {
				textTimingsCursor.close();
			}
			
			// load sub texts
			Cursor subTextsCursor = db.rawQuery(SUB_TEXTS_SQL_STR, new String[]{String.valueOf(id)});
			try {
				subTexts = new ArrayList<SubText>();
				
				while(subTextsCursor.moveToNext()) {
		
					// SubText builds itself from the current row and also receives the open
					// database.
					SubText subText = SubText.GetSubTextFromCursor(subTextsCursor, this, db);
					subTexts.add(subText);
				}
			}
			finally {
				subTextsCursor.close();
			}

		}
	}

	public boolean isAudioLoop() {
		return audioLoop;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Clearing assets lets the next loadAssets call pass its guard and reload; the audio flags,
	 * text timings and sub texts keep their values.
	 */
	public void unloadAssets() {
		assets = null;
		basicInteractions = null;
		animationOptions = null;
	}

	
}
