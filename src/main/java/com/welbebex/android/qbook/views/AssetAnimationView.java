/*
 * Plays an element's assets as a frame-by-frame animation drawn in onDraw. Each running draw
 * advances frameNr and schedules the next draw with postInvalidateDelayed, so the chain of redraws
 * is the animation's only clock. Layout starts playback at once unless the element's first basic
 * interaction is playable; in that case a click starts it. A local broadcast receiver, registered
 * only while attached, stops and rewinds playback when another page is shown or an activity window
 * is about to open.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.AnimationOption;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Element;

import java.util.List;

public class AssetAnimationView extends ImageAssetView implements View.OnClickListener, QBookNotifications {

	private static final String TAG = "AssetAnimationView";

	private final int pageNr;
	private final BroadcastReceiver broadcastReceiver;

	private AnimationOption animationOption = null;
	private BasicInteraction basicInteraction = null;
	private List<Asset> assets = null;
	private int frameNr = 0;
	private int numFrames = 0;
	private int loopIntervalMsec = 0;
	private int frameIntervalMsec = 0;
	private boolean running = false;
	private Bitmap startFrame = null;
	private boolean isLooping = true;

	private double extraScale = 0.0;

	public AssetAnimationView(Context context, Element element, double extraScale) {
		super(context);

		this.setBackgroundColor(Color.TRANSPARENT);

		this.assets = element.getAssets();
		this.animationOption = element.getAnimationOptions().get(0);
		this.basicInteraction = element.getBasicInteractions().get(0);
		this.extraScale = extraScale;

		pageNr = element.getPage().getPageNr();

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A page-change intent without a page number reads as page 0; only a change to a
				// different page stops the animation and rewinds it to the first frame.
				if (PAGE_CHANGED == action) {
					int currentPageNumber = intent.getIntExtra(
							PAGE_NUMBER, 0);
					if (currentPageNumber != pageNr) {
						stopAnimation();
						frameNr = 0;
					}
				} else if (ACTIVITY_WINDOW_WILL_OPEN == action) {
					stopAnimation();
					frameNr = 0;
				}
			}
		};

		this.numFrames = this.assets.size();
		// Both intervals are option values times 1000 divided by 90 and rounded, so an option
		// value of 4.5 gives 4500 / 90 = 50 ms.
		this.loopIntervalMsec = (int) Math.round((animationOption.getLoopInterval() * 1000.0) / 90);
		this.frameIntervalMsec = (int) Math.round((animationOption.getFrameInterval() * 1000.0) / 90);

		// Only isLooping reads this flag; onDraw decides whether to repeat from
		// animationOption.isLoop().
		if (basicInteraction.isPlayable()) {
			this.isLooping = false;
		}

		Asset firstAsset = element.getAssets().get(0);
		firstAsset.setExtraScale(extraScale);

		// The first frame is rendered once at the element's size, after extraScale is applied, and
		// is shown until the first running draw.
		this.startFrame = firstAsset.getBitmap((int) element.getWidth(), (int) element.getHeight());

		// frames are drawn in onDraw
		setWillNotDraw(false);
	}

	public boolean isLooping() {
		return this.isLooping;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// onLayout runs on every layout pass, so a non-playable animation restarts from frame 0
		// each time the view is laid out.
		if (basicInteraction.isPlayable()) {
			postInvalidate();
		} else {
			startAnimation();
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);

		// After startFrame is dropped, every draw decodes the current asset at the view's size and
		// recycles the bitmap as soon as it is drawn.
		if (startFrame == null) {
			asset = this.assets.get(frameNr);
			if (asset != null) {
				Bitmap frameBitmap = asset.getBitmap(this.getWidth(), this.getHeight());
				if (frameBitmap != null) {
					canvas.drawBitmap(frameBitmap, 0, 0, null);
					frameBitmap.recycle();
				}
			}
		} else {
			canvas.drawBitmap(startFrame, 0, 0, null);
		}

		// With 3 frames, draws show frames 0, 1 and 2. After frame 2, frameNr reaches 3, and a
		// looping animation waits loopIntervalMsec before restarting at 0. A non-looping one stops
		// with frameNr on the last frame if it freezes when done, or on 0 otherwise, and that
		// frame shows on the next draw.
		if (this.running) {
			frameNr++;

			if (frameNr == this.numFrames) {

				this.frameNr = 0;
				this.running = false;

				if (this.animationOption.isLoop()) {
					this.running = true;
					postInvalidateDelayed(this.loopIntervalMsec);
				} else {
					if (this.animationOption.isFreezesWhenDone()) {
						frameNr = assets.size() - 1;
					} else {
						frameNr = 0;
					}
				}

			} else {
				postInvalidateDelayed(this.frameIntervalMsec);
			}
			// The start frame is freed after the first running draw, so every later draw takes its
			// frame from the asset list.
			if (startFrame != null) {
				startFrame.recycle();
				startFrame = null;
			}
		}
	}

	/**
	 * Rewinds and schedules a draw; that draw starts the chain of delayed redraws.
	 */
	public void startAnimation() {
		frameNr = 0;
		this.running = true;
		invalidate();
	}

	/**
	 * invalidate only schedules a draw, so the draw it causes, and any delayed draw still pending,
	 * sees running false and does not advance the frame.
	 */
	public void stopAnimation() {
		invalidate();
		this.running = false;
	}

	@Override
	public void onClick(View v) {
		Log.w(TAG, "onClick BASIC INTERACTION not implemented");
		if (this.running) {
			stopAnimation();
		}
		if (basicInteraction.isPlayable()) {
			this.setBackgroundColor(Color.TRANSPARENT);
			startAnimation();
		} else {
			Log.w(TAG, "BASIC INTERACTION not implemented");
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered while attached only, so a view never attached holds no receiver and a view
		// attached again hears the notifications again.
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this.getContext());
		bManager.registerReceiver(broadcastReceiver, new IntentFilter(
				PAGE_CHANGED));
		bManager.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTIVITY_WINDOW_WILL_OPEN));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Balances the registration in onAttachedToWindow.
		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(broadcastReceiver);
	}
}
