/*
 * Holds one element's animation settings: a frame interval, a loop flag with its loop interval,
 * and whether the animation freezes when done. Values are set once in the constructor and read
 * through getters.
 */
package com.welbebex.android.qbook.content;

public class AnimationOption extends AbstractQbookObject {

	private static final long serialVersionUID = 1001001001003L;

	/**
	 * Package-private fields, so code in this package can read or change them without the getters.
	 */
	Element element = null;
	int frameInterval;
	boolean loop;
	int loopInterval;
	boolean freezesWhenDone;

	public AnimationOption(int id, Element element, int frameInterval, boolean loop, int loopInterval, boolean freezesWhenDone) {
		super(id);
		this.element = element;
		this.frameInterval = frameInterval;
		this.loop = loop;
		this.loopInterval = loopInterval;
		this.freezesWhenDone = freezesWhenDone;
	}

	public Element getElement() {
		return element;
	}

	public int getFrameInterval() {
		return frameInterval;
	}

	public boolean isLoop() {
		return loop;
	}

	public int getLoopInterval() {
		return loopInterval;
	}

	public boolean isFreezesWhenDone() {
		return freezesWhenDone;
	}

}
