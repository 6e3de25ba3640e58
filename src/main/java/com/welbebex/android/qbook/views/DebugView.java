/*
 * A view that outlines its own bounds with a green 2-pixel stroke, to show where it sits on
 * screen.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DebugView extends View {

  Paint paint = null;
  public DebugView(Context context) {
    super(context);

    paint = new Paint();
    paint.setColor(Color.GREEN);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);

    // Ensures onDraw is called for this view.
    setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The rectangle is inset by 1 pixel, so the 2-pixel stroke centred on it stays inside the
    // view's edges.
    canvas.drawRect(1, 1, this.getWidth() - 2, this.getHeight() - 2, paint);
  }
}
