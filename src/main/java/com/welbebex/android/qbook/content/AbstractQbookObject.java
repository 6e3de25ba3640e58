package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * Base of every object read from the book database: its row id and the scale factor from book
 * units to screen pixels (1 until set).
 */
public abstract class AbstractQbookObject implements Serializable {

	/**
	 * A fixed id keeps serialized objects readable while the class changes compatibly.
	 */
	private static final long serialVersionUID = 1001001001001L;

	int id;
	/**
	 * While this stays 1, the subclasses' getters return raw book units.
	 */
	double scaleFactor = 1;

	public AbstractQbookObject(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}
}
