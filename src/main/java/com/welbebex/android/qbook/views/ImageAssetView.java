/*
 * An ImageView that shows an Asset's bitmap as its background, set up by the Asset constructor,
 * and recycles that bitmap once the view is detached from its window.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.welbebex.android.qbook.content.Asset;

public class ImageAssetView extends ImageView 
{
	private static final String TAG = "ImageAssetView";
	protected Asset asset = null;
	protected Bitmap backgroundBitmap = null;
	
    public ImageAssetView(Context context) 
    {
    	super(context);
    }
    
    public ImageAssetView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }
    
    public ImageAssetView(Context context, AttributeSet attrs, int style)
    {
    	super(context, attrs, style);
    }

	public ImageAssetView(Context context, Asset asset) 
	{
		super(context);
		this.asset = asset;
		initBackground(asset);
		setWillNotDraw(true);
	}

	protected void initBackground(Asset asset) 
	{
		// The bitmap is kept in a field so clearBackground can later recycle the same bitmap that
		// is shown.
		backgroundBitmap = asset.getBitmap();
		Drawable d = new BitmapDrawable(getResources(), backgroundBitmap);
		setBackgroundDrawable(d);
	}
	
	protected void clearBackground()
	{
		Log.d(TAG, "Clear background");
		// This null check makes repeated detaches harmless, and views built without an Asset have
		// nothing to recycle.
		if(null!=backgroundBitmap) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
			// This drops the drawable so the view no longer refers to the recycled bitmap.
			setBackgroundDrawable(null);
		}
	}
	
	public Asset getAsset() {
		return asset;
	}

	/**
	 * Only the field changes here; the background still shows the previous asset's bitmap.
	 */
	public void setAsset(Asset asset) {
		this.asset = asset;
	}
	
	@Override
    protected void onDetachedFromWindow() 
	{
        super.onDetachedFromWindow();
        clearBackground();
    }
}
