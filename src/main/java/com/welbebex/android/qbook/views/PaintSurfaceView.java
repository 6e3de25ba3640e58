/*
 * Finger-painting surface that draws strokes into an off-screen bitmap on the UI thread and copies
 * it to the screen from a separate drawing thread. surfaceCreated starts that thread, and
 * surfaceDestroyed stops and joins it. In between, the thread paints white, then the painting,
 * then the sketch bitmap, and waits on the holder's monitor for up to 2500 ms. Touch handling and
 * the setters call paintNotifcation to wake it early. The holder is the shared lock:
 * setSketchImage and recycle take it so that a bitmap is not swapped or recycled while a frame is
 * being drawn.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welbebex.android.qbook.content.SketchImage;

 public class PaintSurfaceView extends SurfaceView implements SurfaceHolder.Callback,  PaintModeSupport, Runnable{

	private static final String TAG = "PaintSurfaceView";
	
	private final Paint pen;
	private final Bitmap paintBitmap;
	private final Path path;
	private final Canvas paintCanvas;
	private SketchImage sketchImage;
    private Bitmap sketchBitmap;

    private final SurfaceHolder holder;
	private Thread paintThread = null;
	private boolean running = false;

    private float mX;
    private float mY;
    
    /**
     * Minimum movement in pixels along either axis before a new curve segment is added. Smaller
     * moves only redraw the existing path.
     */
    private static final float TOUCH_TOLERANCE = 4;
	 
	public PaintSurfaceView(Context context, int width, int height, int brushWidth, int brushColor) {
		super(context);
		
		pen = new Paint();
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setAntiAlias(true);
		pen.setStrokeWidth(brushWidth);
		// White selects an eraser: with the SRC transfer mode, a transparent pen replaces painted
		// pixels with transparency. Other colours keep their RGB, but their alpha is ANDed with
		// 0xcc, so an opaque 0xff0000ff becomes 0xcc0000ff.
		if (brushColor == Color.WHITE)
			pen.setColor(Color.TRANSPARENT);
		else
			pen.setColor(0xccffffff & brushColor);

		// SRC replaces destination pixels instead of blending them. Redrawing the whole path on
		// every move therefore does not darken overlapping parts of a semi-transparent stroke.
		pen.setXfermode(new PorterDuffXfermode(Mode.SRC));

		paintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		paintCanvas = new Canvas(paintBitmap);
		path = new Path();
		
		// get a reference to the SurfaceHolder
        holder = getHolder();
        // let the SurfaceHolder know we're going to be making changes to transparency
        holder.setFormat(PixelFormat.TRANSPARENT);
        // register this class to listen for state events from the
        // SurfaceHolder as implementing the SurfaceHolder.Callback interface
        holder.addCallback(this);
	}
	
	@Override
	public void run() {
		while (running){ 
			// lock the surface before drawing to get a canvas to work with
			synchronized (holder) {
				if (holder==null || !holder.getSurface().isValid()) 
				  continue; 
				 
				Canvas canvas = holder.lockCanvas();
				 
				if (canvas!=null) {
				  canvas.drawColor(Color.WHITE);
			  	  canvas.drawBitmap(paintBitmap, 0, 0, null);
				  // paint sketch image
				  if (sketchBitmap != null)
					  canvas.drawBitmap(sketchBitmap, 0, 0, null);
				  holder.unlockCanvasAndPost(canvas);
				}
				// wait until notified of a change (or the timeout) before drawing the next frame
				waitForPaintNotification();
			}
		}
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
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint of the last and new points, using the last point as the
            // control point. Example: from (10,10) to (16,11), dx is 6, so the curve ends at
            // (13,10.5) and (16,11) becomes the last point.
            path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
        paintCanvas.drawPath(path, pen);
    }
    private void touch_up() {
        // Finishes the stroke at the last accepted point. This can differ from the lift point by
        // less than the tolerance.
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
	
	private void waitForPaintNotification()
	{
		try {
			// Releases the holder's lock while waiting, which lets touch and setter calls take it
			// and notify. The timeout forces a redraw at least every 2.5 seconds.
			holder.wait(2500);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	private void paintNotifcation()
	{
		synchronized (holder) {
			holder.notify();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		running = true;
		paintThread = new Thread(this);
		paintThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Set before waking the thread, so its loop condition is false when it resumes.
		running = false;
		// The drawing thread is woken and joined, so none is left running beside a new one.
		paintNotifcation();
		try {
			paintThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void setBrushWidth(int brushWidth) {
		pen.setStrokeWidth(brushWidth);
	}

	@Override
	public void setBrushColor(int brushColor) {
		if (brushColor == Color.WHITE)
			pen.setColor(Color.TRANSPARENT);
		else
			pen.setColor(0xccffffff & brushColor);
	}

	@Override
	public void deletePainting() {
		paintCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		paintNotifcation();
	}

	@Override
	public Bitmap getPaintBitmap() {
		return paintBitmap;
	}

	@Override
	public void paintBitmap(Bitmap bitmap) {
        paintCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		paintCanvas.drawBitmap(bitmap, 0, 0, null);
		paintNotifcation();
	}

	@Override
	public SketchImage getSketchImage() {
		return sketchImage;
	}

	@Override
	public void setSketchImage(SketchImage sketchImage) {
		synchronized (holder) {
			this.sketchImage = sketchImage;
			if (sketchBitmap != null)
				sketchBitmap.recycle();
			// sketchImage must not be null. The previous sketch bitmap is recycled before the new
			// one replaces it.
			sketchBitmap = sketchImage.getBitmap();
		}
		paintNotifcation();
	}

	@Override
	public Bitmap getSketchBitmap() {
		return sketchBitmap;
	}

	@Override
	public void recycle() {
		synchronized (holder) {
			// The painting bitmap cannot be drawn into or shown after this.
			paintBitmap.recycle();
			if (sketchBitmap != null)
				sketchBitmap.recycle();
			sketchImage = null;
		}
	}
}
