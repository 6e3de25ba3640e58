/*
 * Single-threaded counterpart of the surface-based painter. Strokes go into the same kind of
 * off-screen bitmap, and invalidate schedules onDraw, which paints white, then the painting, then
 * the sketch bitmap on top. Pen setup, eraser colour handling and stroke smoothing follow the same
 * rules as PaintSurfaceView, and none of its members take a lock.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.content.SketchImage;

public class PaintView extends View implements PaintModeSupport {

	private final Paint pen;
	private final Bitmap paintBitmap;
	private final Path path;
	private final Canvas paintCanvas;
	private SketchImage sketchImage;
    private Bitmap sketchBitmap;

    private float mX;
    private float mY;
    
    private static final float TOUCH_TOLERANCE = 4;
    
	/**
	 * Uses a black pen of width 0, which Paint draws as a hairline.
	 */
	public PaintView(Context context) {
		// With no size given, the painting takes the screen's size.
		this(context, context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels, 0, Color.BLACK);
	}

	public PaintView(Context context, int width, int height, int brushWidth, int brushColor) {
		super(context);
		pen = new Paint();
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setAntiAlias(true);
		pen.setStrokeWidth(brushWidth);
		if (brushColor == Color.WHITE)
			pen.setColor(Color.TRANSPARENT);
		else
			pen.setColor(0xccffffff & brushColor);

		pen.setXfermode(new PorterDuffXfermode(Mode.SRC));

		// The painting bitmap keeps its construction size. Strokes outside it are clipped away.
		paintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		paintCanvas = new Canvas(paintBitmap);
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// White goes underneath because painted-out and erased pixels in paintBitmap are
		// transparent.
		canvas.drawColor(Color.WHITE);
		// paint user drawing
		canvas.drawBitmap(paintBitmap, 0, 0, null);
		// paint sketch image
		if (sketchBitmap != null)
			canvas.drawBitmap(sketchBitmap, 0, 0, null);
	}
	
    private void touch_start(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        mX = x;
        mY = y;
        paintCanvas.drawPath(path, pen);
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Same 4 px threshold and midpoint curve as PaintSurfaceView. Small moves only redraw the
        // current path.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
        paintCanvas.drawPath(path, pen);
    }
    private void touch_up() {
        path.lineTo(mX, mY);
        paintCanvas.drawPath(path, pen);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        	case MotionEvent.ACTION_DOWN:
	            touch_start(x, y);
	            break;
	        case MotionEvent.ACTION_MOVE:
	            touch_move(x, y);
	            break;
	        case MotionEvent.ACTION_UP:
	            touch_up();
	            break;
	    }
        paintNotifcation();
        return true;
    }

	private void paintNotifcation() {
		// The redraw happens later in onDraw, not within this call.
		invalidate();
	}

	public void setBrushWidth(int brushWidth) {
		pen.setStrokeWidth(brushWidth);
	}

	public void setBrushColor(int brushColor) {
		if (brushColor == Color.WHITE)
			pen.setColor(Color.TRANSPARENT);
		else
			pen.setColor(0xccffffff & brushColor);
	}

	public void deletePainting() {
		paintCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		paintNotifcation();
	}

	public Bitmap getPaintBitmap() {
		return paintBitmap;
	}

	public void paintBitmap(Bitmap bitmap) {
        paintCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        paintCanvas.drawBitmap(bitmap, 0, 0, null);
		paintNotifcation();
	}

	public SketchImage getSketchImage() {
		return sketchImage;
	}

	public void setSketchImage(SketchImage sketchImage) {
		this.sketchImage = sketchImage;
		if (sketchBitmap != null)
			sketchBitmap.recycle();
		// Requires a non-null sketchImage. The previous sketch bitmap is recycled first.
		sketchBitmap = sketchImage.getBitmap();
		paintNotifcation();
	}

	public Bitmap getSketchBitmap() {
		return sketchBitmap;
	}

	public void recycle() {
		// Both bitmaps are unusable after this.
		paintBitmap.recycle();
		if (sketchBitmap != null)
			sketchBitmap.recycle();
		sketchImage = null;
	}
}
