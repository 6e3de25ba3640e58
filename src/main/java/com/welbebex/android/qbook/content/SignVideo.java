/*
 * Holds a sign video's language, video name and icon, plus two fixed tables of 18 start times.
 * getStartTime picks one table by comparing the language with two constants.
 */
package com.welbebex.android.qbook.content;

import com.welbebex.android.qbook.Constants;

public class SignVideo {
	private final String language;
	private final String videoName;
	private final int icon;
	
	private int[] pageStartTimes =  {0, 20, 30, 39, 45, 57, 65, 81, 88, 106, 114, 136, 144, 169, 179, 190, 218, 225};
	private int[] pageStartTimeNZ = {0, 18, 29, 36, 44, 56, 63, 78, 85, 104, 111, 133, 138, 163, 173, 183, 211, 217};
	
		
	public SignVideo(String language, String videoName, int icon) {
		super();
		this.language = language;
		this.videoName = videoName;
		this.icon = icon;
	}

	public String getLanguage() {
		return language;
	}

	public String getVideoName() {
		return videoName;
	}

	public int getIcon() {
		return icon;
	}
	
	/**
	 * Returns the stored array itself, so changes made by a caller persist in this object.
	 */
	public int[] getStartTime() {
		int[] result= (language.equals(Constants.VIDEO_US_TITLE) || language.equals(Constants.VIDEO_AU_TITLE)) ? pageStartTimes : pageStartTimeNZ;
		return result;
	}

}
