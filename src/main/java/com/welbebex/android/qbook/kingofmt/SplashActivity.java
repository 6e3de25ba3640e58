/*
 * Supplies QBookSplashActivity with this book's MainActivity and DownloadActivity classes through
 * two overrides; onCreate adds nothing of its own.
 */
package com.welbebex.android.qbook.kingofmt;

import android.os.Bundle;

import com.welbebex.android.qbook.activities.QBookSplashActivity;

public class SplashActivity extends QBookSplashActivity 
{
	@Override
	protected Class<?> getMainActivityClass() 
	{
		return MainActivity.class;
	}
	
	@Override
    protected Class<?> getDownloadActivityClass() 
    {
		return DownloadActivity.class;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
}
