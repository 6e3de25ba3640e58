/*
 * Pairs an id with an element id and a duration; Book builds these with the page number as the id.
 */
package com.welbebex.android.qbook.content;

public class AutoPlayPageDuration extends AbstractQbookObject {

	private static final long serialVersionUID = 1001001001027L;

	final int elementId;
	final double duration;

	public AutoPlayPageDuration(int id, int elementId, double duration) {
		super(id);
		this.elementId = elementId;
		this.duration = duration;
	}

	public int getElementId() {
		return elementId;
	}

	public double getDuration() {
		return duration;
	}

}
