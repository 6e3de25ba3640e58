/*
 * ViewPager whose paging by touch can be switched off. With scrolling disabled it neither
 * intercepts touches from its children nor handles them itself, so swipes reach the page content
 * and never change the page.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class QBookViewPager extends ViewPager {

    private boolean isScrollEnabled = true;

    public QBookViewPager(Context context)
    {
        super(context);
    }
    public QBookViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) 
    {
        if(this.isScrollEnabled)
        {
            return super.onInterceptTouchEvent(arg0);
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(this.isScrollEnabled)
        {
            return super.onTouchEvent(event);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Enabled by default. Both touch methods read the flag on every event.
     */
    public void setIsScrollEnabled(boolean isEnabled)
    {
        this.isScrollEnabled = isEnabled;
    }
}
