package com.welbebex.android.qbook.views;

/**
 * Text layout settings that the book's main activity gives to the page's text views.
 */
public interface TextViewParameter {

	int getTextGravity();

	double getMarginIncreaseFactor();
}
