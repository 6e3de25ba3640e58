package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Brush preview: a dot of the brush size and colour in the middle of the view.
 */
@SuppressLint("ViewConstructor")
public class BrushView extends View {
	private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int brushSize;

	public BrushView(Context context, int color, int size) {
		super(context);
		pen.setColor(color);
		pen.setStyle(Paint.Style.FILL);
		brushSize = size;
	}

	public void setBrushSize(int brushSize) {
		this.brushSize = brushSize;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// brushSize is a diameter. For example, size 20 draws a radius of 10 at the view's centre.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize / 2f, pen);
	}
}
