/*
 * Builds a set of six on/off display flags for one named filter, read from the key and is_on pairs
 * of a SQLite book file. getFilterOptions starts from fixed defaults, opens the file read-only,
 * overrides a default for each recognised key it finds, then closes the file and returns a new
 * object. A filter name with no rows gives the defaults unchanged.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class FilterOptions implements Serializable {

	private static final long serialVersionUID = 2001001001002L;
	
	/**
	 * The filter is matched by name through the filters table, and its rows come from
	 * filter_options.
	 */
	private static final String FILTER_OPTIONS_SQL = 			
		"select key, is_on from filter_options fo, filters f where fo.filter_id = f.id and f.name = ?";
	
	private Boolean hasPageVideo;
	private Boolean isWordTouchable;
	private Boolean isLetterTouchable;
	private Boolean hasSwipeToRead; 
	private Boolean hasAutoPlay;
	private Boolean isSignLanguageMode;

	public FilterOptions(Boolean hasPageVideo, Boolean isWordTouchable,
			Boolean isLetterTouchable, Boolean hasSwipeToRead,
			Boolean hasAutoPlay, Boolean isSignLanguageMode) {
		super();
		this.hasPageVideo = hasPageVideo;
		this.isWordTouchable = isWordTouchable;
		this.isLetterTouchable = isLetterTouchable;
		this.hasSwipeToRead = hasSwipeToRead;
		this.hasAutoPlay = hasAutoPlay;
		this.isSignLanguageMode = isSignLanguageMode;
	}
	
	public static FilterOptions getFilterOptions(String filterName, String filePath) {
		// These defaults apply when no row names the key: page video off, word and letter touch
		// on, swipe to read on, autoplay on, sign language off.
		Boolean hasPageVideo= false;
		Boolean isWordTouchable= true; 
		Boolean isLetterTouchable= true;  
		Boolean hasSwipeToRead= true;
		Boolean hasAutoPlay= true; 
		Boolean isSignLanguageMode = false;
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(filePath, null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try {
		Cursor cursor = db.rawQuery(FILTER_OPTIONS_SQL, new String[] {filterName});
		try {
			int colId;
			Boolean keyValue = false;
			
			while(cursor.moveToNext()) {
				colId = 0;
				String key = cursor.getString(colId++);
				// Only the value 1 counts as on; 0 or 2 both give false.
				keyValue = cursor.getInt(colId++) == 1;
				
				// Keys that are not recognised are ignored, and if a key repeats, the last row
				// read wins.
				if (key.equals("has_page_video")) hasPageVideo = keyValue;
				if (key.equals("word_touchable")) isWordTouchable = keyValue;
				if (key.equals("letter_touchable")) isLetterTouchable = keyValue;
				if (key.equals("swipe_to_read")) hasSwipeToRead = keyValue;
				if (key.equals("has_autoplay")) hasAutoPlay = keyValue;
				if (key.equals("for_signlanguage")) isSignLanguageMode = keyValue;
			}
		}
		finally {
			cursor.close();
		}
		} finally {
			db.close();
		}
		FilterOptions filterOptions = new FilterOptions(
				hasPageVideo,
				isWordTouchable, 
				isLetterTouchable,
				hasSwipeToRead,
				hasAutoPlay,
				isSignLanguageMode
				);
		return filterOptions;
	}

	public Boolean getHasPageVideo() {
		return hasPageVideo;
	}


	public Boolean getIsWordTouchable() {
		return isWordTouchable;
	}


	public Boolean getIsLetterTouchable() {
		return isLetterTouchable;
	}


	public Boolean getHasSwipeToRead() {
		return hasSwipeToRead;
	}


	public Boolean getHasAutoPlay() {
		return hasAutoPlay;
	}

	public Boolean getIsSignLanguageMode(){
		return isSignLanguageMode;
	}

	
	
}
