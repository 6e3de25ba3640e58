/*
 * Concrete download screen for this book, with all behavior taken from QBookDownloadActivity.
 */
package com.welbebex.android.qbook.kingofmt;

import android.os.Bundle;

import com.welbebex.android.qbook.activities.QBookDownloadActivity;

public class DownloadActivity extends QBookDownloadActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}	
}
