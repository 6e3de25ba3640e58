/*
 * Drawing contract shared by both painting views: brush width and colour, the user's paint bitmap,
 * a sketch image shown over it, and releasing their bitmaps.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Bitmap;

import com.welbebex.android.qbook.content.SketchImage;

public interface PaintModeSupport {

	void setBrushWidth(int brushWidth);

	void setBrushColor(int brushColor);

	void deletePainting();

	Bitmap getPaintBitmap();

	void paintBitmap(Bitmap bitmap);

	SketchImage getSketchImage();

	void setSketchImage(SketchImage sketchImage);

	Bitmap getSketchBitmap();

	void recycle();

}
