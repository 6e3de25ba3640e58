/*
 * Holds seven serializable feature flags for a book: page video, word and letter touch,
 * swipe-to-read, recording, painting and auto-play. They are set once in the constructor and
 * exposed through getters.
 */
package com.welbebex.android.qbook.content;

import java.io.Serializable;

public class BookOptions implements Serializable {

	private static final long serialVersionUID = 2001001001001L;

	/**
	 * Boxed Boolean fields may hold null; a caller that unboxes a null value to boolean gets a
	 * NullPointerException, so null must be checked first.
	 */
	private Boolean hasPageVideo;
	private Boolean isWordTouchable;
	private Boolean isLetterTouchable;
	private Boolean hasSwipeToRead;
	private Boolean hasRecording;
	private Boolean hasPainting;
	private Boolean hasAutoPlay;

	public BookOptions(Boolean hasPageVideo, Boolean isWordTouchable, Boolean isLetterTouchable, Boolean hasSwipeToRead, Boolean hasRecording, Boolean hasPainting, Boolean hasAutoPlay) {
		this.hasPageVideo = hasPageVideo;
		this.isWordTouchable = isWordTouchable;
		this.isLetterTouchable = isLetterTouchable;
		this.hasSwipeToRead = hasSwipeToRead;
		this.hasRecording = hasRecording;
		this.hasPainting = hasPainting;
		this.hasAutoPlay = hasAutoPlay;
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

	public Boolean getHasRecording() {
		return hasRecording;
	}

	public Boolean getHasPainting() {
		return hasPainting;
	}

	public Boolean getHasAutoPlay() {
		return hasAutoPlay;
	}

}
