/*
 * A translucent overlay that draws a number centred on a rounded grey box and shrinks it over 900
 * ms each time a value is set. A paint thread started in surfaceCreated redraws, then waits on
 * this object's monitor for up to a second. The timer ticks and setCountdownValue wake it with
 * notify. surfaceDestroyed clears running, wakes the thread and joins it. Text size and the box
 * come from the surface frame.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CountDownView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

  private static final String TAG = "AudioRecorderView";

  private final SurfaceHolder holder;
  /**
   * Volatile, so the paint thread sees the UI thread clearing the flag.
   */
  private volatile boolean running = false;

  private Thread paintThread = null;
  private int height = 0;
  private int width = 0;
  private RectF backgroundRectF;
  private final Paint backgroundFill;
  private final Paint textPaint;
  

  private int countdownValue;

  /**
   * Set to the surface height in surfaceCreated; the full-size text fills the surface height.
   */
  private int maxTextSize;

  private final CountDownTimer countDownTimer;

  public CountDownView(Context context, int startCountDownValue) {
    super(context);
    setZOrderOnTop(true);
    holder = getHolder();
    holder.setFormat(PixelFormat.TRANSPARENT);
    holder.addCallback(this);

    backgroundFill = new Paint();
    textPaint = new Paint();

    countdownValue = startCountDownValue;

    initPaints();

    // Runs 900 ms and ticks every 100 ms, resizing the text and requesting a repaint on each tick.
    countDownTimer = new CountDownTimer(900, 100) {
      public void onTick(long millisUntilFinished) {
        // With maxTextSize 200, 800 ms left gives round(200*900/900)=200, and 400 ms left gives
        // round(200*500/900)=111.
        int newTextSize = 
            Math.round(maxTextSize * (100 + millisUntilFinished) / 900F);
        textPaint.setTextSize(newTextSize);
        paintNotifcation();
      }

      public void onFinish() {
      }
    };
  }

  public int getCountdownValue() {
    return countdownValue;
  }

  /**
   * Cancelling, resetting the size and restarting the timer makes each new value animate again
   * from full size.
   */
  public void setCountdownValue(int countdownValue) {
    countDownTimer.cancel();
    textPaint.setTextSize(maxTextSize);

    this.countdownValue = countdownValue;
    paintNotifcation();

    countDownTimer.start();
  }

  @Override
  public void run() {
    while (running) {
      // wait() and notify() must hold this same monitor, which paintNotifcation also takes.
      synchronized (this) {
        if (holder != null && holder.getSurface().isValid()) {
          // Lock the canvas so that it can be modified
          Canvas canvas = holder.lockCanvas();
          // A zero-sized frame or a failed lock skips drawing for this round.
          if (canvas != null && width > 0 && height > 0) {

            // CLEAR mode erases the previous frame, so the area outside the box stays transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRoundRect(backgroundRectF, 15f, 15f, backgroundFill);

            int xPos = (canvas.getWidth() / 2);
            // Subtracting half of descent+ascent centres the text vertically: ascent -80 and
            // descent 20 put the baseline 30 pixels below the middle.
            int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint
                .ascent()) / 2));

            canvas.drawText(String.valueOf(countdownValue), xPos, yPos, textPaint);

            holder.unlockCanvasAndPost(canvas);
          }
          // Finale auf neuen Paint warten
          waitForPaintNotification();
        }
      }
    }
  }

  public void stop() {
    running = false;
  }

  public void paintNotifcation() {
    synchronized (this) {
      this.notify();
    }
  }

  private void waitForPaintNotification() {
    try {
      // Releases the monitor while waiting; the 1-second limit makes the loop recheck running even
      // if no notify arrives.
      this.wait(1000);
    } catch (InterruptedException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    height = holder.getSurfaceFrame().bottom - holder.getSurfaceFrame().top;
    width = holder.getSurfaceFrame().right - holder.getSurfaceFrame().left;

    // The background box covers the whole surface frame.
    backgroundRectF = new RectF(holder.getSurfaceFrame());

    maxTextSize = height;
    textPaint.setTextSize(height);

    running = true;
    paintThread = new Thread(this);
    paintThread.start();

    // The first value shrinks as soon as the surface exists.
    countDownTimer.start();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The paint thread is woken and joined, so it is gone before the surface is and before a new
    // surface starts another one.
    running = false;
    paintNotifcation();
    try {
      paintThread.join();
    } catch (InterruptedException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void initPaints() {
    backgroundFill.setColor(0x80666666);
    backgroundFill.setStyle(Paint.Style.FILL);
    backgroundFill.setFlags(Paint.ANTI_ALIAS_FLAG);
    
    textPaint.setColor(0xccffffff);
    textPaint.setStyle(Paint.Style.FILL);
    // Centre alignment makes the x passed to drawText the middle of the text.
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
  }
}
