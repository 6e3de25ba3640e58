/*
 * Holds the styling of a character range of text: its start and length, font, size and foreground
 * color, the color string being parsed once in the constructor into an Android color int.
 */
package com.welbebex.android.qbook.content;

import android.graphics.Color;

public class TextAttribute extends AbstractQbookObject {

	private static final long serialVersionUID = 10010010010011L;
	
	private final Asset asset;
	private final int location;
	private final int length;
	private final Font font;
	private final double fontSize;
	private final int textColor;
	private final String colorForeground;
	
	public TextAttribute(int id, Asset asset, int location, int length, Font font, double fontSize, String colString) {
		super(id);
		this.asset = asset;
		this.location = location;
		this.length = length;
		this.font = font;
		this.fontSize = fontSize;
		this.colorForeground = colString;
		// A null string yields black; otherwise Color.parseColor converts it, e.g. "#FF0000" gives
		// opaque red, and throws IllegalArgumentException for strings it cannot parse.
		if(colorForeground != null) {
			this.textColor = Color.parseColor(colorForeground);
		} else {
			this.textColor = Color.BLACK;
		}
	}

	public Asset getAsset() {
		return asset;
	}
	public int getLocation() {
		return location;
	}
	public int getLength() {
		return length;
	}
	public Font getFont() {
		return font;
	}
	public double getFontSize() {
		// Scales the stored size by the inherited scaleFactor and rounds up: 11 at factor 1.5
		// gives 16.5, returned as 17.0.
		return Math.ceil(fontSize * scaleFactor);
	}
	public String getColorForeground() {
		return colorForeground;
	}

	public int getTextColor() {
		return textColor;
	}
}
