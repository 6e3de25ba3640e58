/*
 * Turns cursor rows into centred page thumbnails. Each row is read by column position: page
 * number, width, height, then encoded image bytes. newView sizes an empty frame and, on the first
 * ordinary row, fixes the scale factor from the parent's height. bindView then decodes and scales
 * the image with that factor and records the scaled size. A row whose page number is 500 carries
 * no image: it reuses the last recorded size and an orientation-specific drawable, so it depends
 * on an ordinary row having been bound before it.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.content.Asset;

public class PageThumbsAdapter extends CursorAdapter {

	Context context;
	/**
	 * Stays -1 until newView computes it. Any negative value means not yet fixed, and once set the
	 * factor is kept for every later row.
	 */
	double scaleFactor = -1;
	/**
	 * Scaled size of the most recently bound image, reused for the page-500 row in both newView
	 * and bindView. Both stay 0 until an image row is bound.
	 */
	private int lastWidth = 0;
	private int lastHeight = 0;
	/**
	 * Starts at 0, so the first position is highlighted until setSelectedItem is called.
	 */
	private int selectedItem;

	public PageThumbsAdapter(Context context, Cursor c, boolean autoRequery, double scaleFactor) {
		super(context, c, autoRequery);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int index = 0;
		// A reused frame drops the thumbnail of the row it showed before.
		((FrameLayout) view).removeAllViews();
		
		// Column 0. index advances so that the later reads take columns 1 to 3 in order.
		int pageNumber = cursor.getInt(index++);
		if (pageNumber != 500) 
		{
			int width = (int) Math.round(cursor.getInt(index++)*scaleFactor);
			int height = (int) Math.round(cursor.getInt(index++)*scaleFactor);
			lastWidth = width;
			lastHeight = height;
			byte[] content = cursor.getBlob(index++);
			Bitmap thumb = getBitmap(content);
			
			// The frame is sized from the scaled bitmap itself. width and height are kept only for
			// later page-500 rows.
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(thumb.getWidth(), thumb.getHeight());
			layoutparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL; 
			FrameLayout frame = (FrameLayout) view;
			ImageView image = new ImageView(context);
			image.setImageBitmap(thumb);
			frame.addView(image, layoutparams);
		}
		else
		{
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(lastWidth, lastHeight);
			layoutparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL; 
			FrameLayout frame = (FrameLayout) view;
			ImageView image = new ImageView(context);
			int orientation = context.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				image.setBackgroundResource(R.drawable.endpage_thumb_portrait);
			else
				image.setBackgroundResource(R.drawable.endpage_thumb_landscape);
			frame.addView(image, layoutparams);
		}
	}

	 

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		float framePaddingDp = 4; 
		float scaledPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, framePaddingDp, context.getResources().getDisplayMetrics());

		int index = 0;
		int pageNumber = cursor.getInt(index++);
		FrameLayout frame = null;
		
		if (pageNumber != 500)
		{
			int width = cursor.getInt(index++);
			int height = cursor.getInt(index++);
			// Skips the image column, which newView does not need.
			index++;
			// Example: a parent height of 404 px and 4 dp = 4 px give (404 - 4) / 800 = 0.5 for an
			// 800 px page. A 600 px width then becomes 300, and the frame is at least 304 by 404.
			if (scaleFactor < 0)
				scaleFactor = (1d * parent.getHeight() - scaledPixels) / height;
			
			width = (int) Math.round(scaleFactor * width);
			height = (int) Math.round(scaleFactor * height);
			frame = new FrameLayout(context);
			frame.setBackgroundColor(Color.TRANSPARENT);
			frame.setMinimumWidth((int) scaledPixels + width);
			frame.setMinimumHeight((int) scaledPixels + height);
		}
		else 
		{
			frame = new FrameLayout(context);
			// getView replaces this red background, because it sets every row's background from
			// the selection.
			frame.setBackgroundColor(Color.RED);
			frame.setMinimumWidth( lastWidth+ (int) scaledPixels );
			frame.setMinimumHeight(lastHeight + (int) scaledPixels);	
		}

		return frame;
	}

	 

	private Bitmap getBitmap(byte[] content) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
		// A factor of exactly 1 keeps the decoded bitmap. Otherwise the original is recycled once
		// the scaled copy exists, and only the copy is returned.
		if (scaleFactor != 1d) {
			Bitmap scaledBitmap = Asset.createScaledBitmap(bitmap, scaleFactor);
			bitmap.recycle();
			bitmap = scaledBitmap;
		}
		return bitmap;
	}

	 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (position == selectedItem)
			view.setBackgroundColor(Color.RED);
		else
			view.setBackgroundColor(Color.TRANSPARENT);
			
		return view;
	}

	public void setSelectedItem(int position)
	{
		// Only stores the position. The highlight changes when rows next pass through getView.
		selectedItem = position;
	}

}
