/*
 * Shrinks a VideoView toward one corner of its FrameLayout and grows it back by rewriting its
 * layout params on every animation frame, so the real bounds change instead of a drawn scale.
 * prepare must run first: it records the starting size, margins and corner type, which both
 * animations read as the fixed full-size reference. collapse and expand do nothing while an
 * animation is marked as running, and expand also needs the view to be collapsed. Delayed handler
 * callbacks, timed slightly past the animation duration, clear the running flag and set the
 * collapsed state; finishing an expand also resumes playback.
 */
package com.welbebex.android.qbook.views;

import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.kiwadigital.android.qbook.utils.Utils;
import com.welbebex.android.qbook.content.Element;

public class ResizeAnimation {

    /**
     * Null until prepare runs; both animations read it for their context, so they must be started
     * after prepare.
     */
    public VideoView originalVideoView = null;
    /**
     * In milliseconds; the three completion callbacks fire 50 ms after this.
     */
    private int animationDuration = 200;
    /**
     * These four values are copied from the layout params in prepare and are the full-size target
     * for both directions; calling prepare while collapsed would record the shrunk geometry
     * instead.
     */
    private int originalHeight;
    private int originalWidth;
    private int originalX;
    private int originalY;
    /**
     * Checked against the four Element.MINIMISE constants; any other value leaves the layout
     * untouched, but the flags still toggle.
     */
    private String animationType;
    private Boolean isCollapsed =false;
    private Boolean isAnimationHappening = false;
    /**
     * The cast requires the view's layout params to be FrameLayout.LayoutParams, since left and
     * top margins position the view.
     */
    public void prepare(VideoView v, String type)
    {
        Log.i("Animation", "Animation Object prepared");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        originalHeight = params.height;
        originalWidth = params.width;
        originalX = params.leftMargin;
        originalY = params.topMargin;
        this.originalVideoView = v;
        animationType = type;
    }
    public void collapse()
    {
        final VideoView v = originalVideoView;

        if(isAnimationHappening){
            Log.i("Animation","Can't collapse animation happening");
        } else {

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // A 20 dp inset in pixels; multiplying by interpolatedTime moves the view from
                    // 0 to the full inset away from its corner while collapsing.
                    float marginCalculation = Utils.dpToPx(originalVideoView.getContext(),20);
                    float marginOffest = marginCalculation * interpolatedTime;

                    if (animationType.equals(Element.MINIMISE_TOP_RIGHT) || animationType.equals(Element.MINIMISE_TOP_LEFT)) {
                        // The size shrinks linearly to zero; for example originalWidth 400 at time
                        // 0.25 gives 400 - 100 = 300.
                        float newWidth = originalWidth - (int) (interpolatedTime * originalWidth);
                        float newHeight = originalHeight - (int) (interpolatedTime * originalHeight);
                        v.getLayoutParams().width = (int) (newWidth);
                        v.getLayoutParams().height = (int) (newHeight);
                        // For the right corner, leftMargin grows by the width lost so the right
                        // edge stays fixed, minus the inset; for example x 100, width 400, time
                        // 0.5 and a 40 px inset give 100 + 200 - 20 = 280.
                        if(animationType.equals(Element.MINIMISE_TOP_RIGHT)) {
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) ((originalX + (originalWidth - newWidth)) - marginOffest);
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) (originalY + marginOffest);
                        }
                        else{
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) (originalX + marginOffest);
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) (originalY + marginOffest);
                        }
                    }
                    else {
                        // The bottom corners mirror the top ones, and topMargin also grows by the
                        // height lost so the bottom edge stays anchored.
                        if(animationType.equals(Element.MINIMISE_BOTTOM_RIGHT) || animationType.equals(Element.MINIMISE_BOTTOM_LEFT)){
                            float newWidth = originalWidth - (int) (interpolatedTime * originalWidth);
                            float newHeight = originalHeight - (int) (interpolatedTime * originalHeight);
                            v.getLayoutParams().width = (int) (newWidth);
                            v.getLayoutParams().height = (int) (newHeight);
                            if(animationType.equals(Element.MINIMISE_BOTTOM_RIGHT)){
                                ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) ((originalX + (originalWidth - newWidth)) - marginOffest);
                                ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) ((originalY + (originalHeight - newHeight)) - marginOffest);
                            }
                            else{
                                ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) (originalX + marginOffest);
                                ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) ((originalY + (originalHeight - newHeight)) - marginOffest);
                            }
                        }
                    }
                    // The params were changed in place, so without this call no new layout pass
                    // happens and the view would not move each frame.
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds()
                {
                    // Tells the framework that the animation changes the view's bounds.
                    return true;
                }
            };
            // Completion is handled by timers started here rather than by an animation listener;
            // collapse does not check isCollapsed, so calling it again after it finishes replays
            // the shrink from full size.
            isAnimationHappening = true;
            a.setDuration(animationDuration);
            v.clearAnimation();
            v.startAnimation(a);
            animationDidEnd();
            collapseDidEnd();
            Log.i("Animation","Collapse Animation Started");
        }
    }

    public void expand()
    {
        // Expand runs only from a finished collapse, so a call made before collapseDidEnd fires is
        // refused.
        if(!isCollapsed || isAnimationHappening) {

            if(!isCollapsed)
                Log.i("Animation","Can't expand not collapsed");
            if(isAnimationHappening)
                Log.i("Animation","Can't expand animation happening");

        }
        else{
            final VideoView v = originalVideoView;

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // The inset runs backwards here: marginCalculation minus marginOffest falls
                    // from the full inset to zero, so the view ends at its recorded margins.
                    float marginCalculation = Utils.dpToPx(originalVideoView.getContext(),20);
                    float marginOffest = marginCalculation * interpolatedTime;

                    if (animationType.equals(Element.MINIMISE_TOP_RIGHT) || animationType.equals(Element.MINIMISE_TOP_LEFT)) {
                        // The size grows from zero; for example originalWidth 400 at time 0.25
                        // gives 100, and time 1 restores 400.
                        float newWidth = (int) (interpolatedTime * originalWidth);
                        float newHeight = (int) (interpolatedTime * originalHeight);
                        v.getLayoutParams().width = (int) (newWidth);
                        v.getLayoutParams().height = (int) (newHeight);

                        if(animationType.equals(Element.MINIMISE_TOP_RIGHT)) {
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) ((originalX + (originalWidth - newWidth)) - (marginCalculation - marginOffest));
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) (originalY + (marginCalculation - marginOffest));
                        }
                        else{
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) (originalX + (marginCalculation - marginOffest));
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) (originalY + (marginCalculation - marginOffest));
                        }
                    }
                    else {
                        // topMargin is set before the branch because both bottom corners compute
                        // it the same way.
                        if(animationType.equals(Element.MINIMISE_BOTTOM_RIGHT) || animationType.equals(Element.MINIMISE_BOTTOM_LEFT)){
                            float newWidth = (int) (interpolatedTime * originalWidth);
                            float newHeight = (int) (interpolatedTime * originalHeight);
                            v.getLayoutParams().width = (int) (newWidth);
                            v.getLayoutParams().height = (int) (newHeight);
                            ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) ((originalY + (originalHeight - newHeight)) - (marginCalculation - marginOffest));
                            if(animationType.equals(Element.MINIMISE_BOTTOM_RIGHT)) {
                                ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) ((originalX + (originalWidth - newWidth)) - (marginCalculation - marginOffest));
                            }
                            else{
                                ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) (originalX + (marginCalculation - marginOffest));
                            }
                        }
                    }
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };
            // The same timer scheme as collapse: the busy flag clears and the collapsed state
            // changes after the duration plus 50 ms.
            isAnimationHappening = true;
            a.setDuration(animationDuration);
            v.clearAnimation();
            v.startAnimation(a);
            animationDidEnd();
            // Playback is resumed in this callback only after the view is back at full size.
            expandDidEnd();
            Log.i("Animation","Expand Animation Started");
        }
    }
    // Clears the busy flag a little after the animation's duration has passed
    private void animationDidEnd(){
        // new Handler() binds to the calling thread's Looper, so these methods need a looper
        // thread such as the UI thread, where the callbacks then run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                isAnimationHappening = false;
                Log.i("Animation", "animationDidEnd: Animation Finished");
            }
        }, animationDuration + 50);
    }
    /**
     * Clears isCollapsed and restarts the video once the expand should have finished.
     */
    private void expandDidEnd(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.i("Animation", "expandDidEnd!!!");
                isCollapsed = false;
                // The null check matters only if prepare was never called; here the view was
                // already used by expand.
                if(originalVideoView != null)
                    originalVideoView.start();
            }
        }, animationDuration + 50);
    }
    /**
     * Sets isCollapsed only after the delay, which is what allows a later expand call.
     */
    private void collapseDidEnd(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.i("Animation", "collapseDidEnd!!!");
                isCollapsed = true;
            }
        }, animationDuration + 50);
    }
    /**
     * Reflects the delayed state, so it still reports the old value for about the duration plus 50
     * ms after collapse or expand starts.
     */
    public Boolean getIsCollapsed(){
        return isCollapsed;
    }
}
