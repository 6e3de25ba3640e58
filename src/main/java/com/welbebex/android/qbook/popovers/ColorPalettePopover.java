/*
 * Popover for choosing a pen color by touching a palette image. init takes the bitmap behind the
 * palette view, shows the current color in a swatch, and hands palette touches to the caller's
 * listener. That listener can test a touch with isColorTouched, read the color with getColorPixel
 * and show it with setBrushColor; all three need init to have run first.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;

public class ColorPalettePopover extends PopoverView 
{
	Bitmap colorPalleteBitmap;
	View colorView;

	public ColorPalettePopover(Context context, AttributeSet attrs,
			int defStyle, int popoverContentViewId) {
		super(context, attrs, defStyle, popoverContentViewId);
	}

	public ColorPalettePopover(Context context, AttributeSet attrs,
			int defStyle, View popoverContentView) {
		super(context, attrs, defStyle, popoverContentView);
	}

	public ColorPalettePopover(Context context, AttributeSet attrs,
			int popoverContentViewId) {
		super(context, attrs, popoverContentViewId);
	}

	public ColorPalettePopover(Context context, AttributeSet attrs,
			View popoverContentView) {
		super(context, attrs, popoverContentView);
	}

	public ColorPalettePopover(Context context, int popoverContentViewId) {
		super(context, popoverContentViewId);
	}

	public ColorPalettePopover(Context context, View popoverContentView) {
		super(context, popoverContentView);
	}

	public void init(int penColor, View.OnTouchListener colorPickerOnTouchListener) {
		ImageView colorPalleteImageView = (ImageView)this.findViewById(R.id.paletteView);
		
		Drawable drawable= colorPalleteImageView.getDrawable();
		// The palette drawable must be a BitmapDrawable for this cast to succeed.
		colorPalleteBitmap = ((BitmapDrawable)drawable).getBitmap();
		
		colorView = this.findViewById(R.id.colorView);
		setBrushColor(penColor);
		  
        colorPalleteImageView.setOnTouchListener(colorPickerOnTouchListener);
	}
		
	public boolean isColorTouched( float x, float y) {
	    return x >= 0 && x < colorPalleteBitmap.getWidth() && y >= 0 && y < colorPalleteBitmap.getHeight();
	}

	/**
	 * Coordinates are truncated, so a touch at 10.7, 4.2 reads pixel 10, 4. Bitmap.getPixel throws
	 * outside the bitmap, so isColorTouched should pass first.
	 */
	public int getColorPixel( float x, float y) {
		return colorPalleteBitmap.getPixel((int)x,(int)y);
	}
		
	public void setBrushColor(int penColor) {
		colorView.setBackgroundColor(penColor);
	}
}
