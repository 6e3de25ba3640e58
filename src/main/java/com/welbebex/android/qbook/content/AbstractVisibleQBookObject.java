package com.welbebex.android.qbook.content;

/**
 * An object with a place on the page. The raw values are kept in book units; the getters give
 * pixels, the raw value times the scale factor.
 */
public abstract class AbstractVisibleQBookObject extends AbstractQbookObject {

	private static final long serialVersionUID = 1001001001002L;

	String identifier;
	double x;
	double y;
	double width;
	double height;

	public AbstractVisibleQBookObject(int id, String identifier, double globalScaleFactor,
			double x, double y, double width, double height) {
		super(id);
		this.identifier = identifier;
		// The book-wide factor replaces the default of 1.
		this.scaleFactor = globalScaleFactor;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public String getIdentifier() {
		return identifier;
	}

	public double getX() {
		// For example, x 100 with a scale factor of 1.5 gives 150 px.
		return x * scaleFactor;
	}

	public double getY() {
		return y * scaleFactor;
	}

	public double getWidth() {
		return width * scaleFactor;
	}

	public double getHeight() {
		return height * scaleFactor;
	}
}
