package com.welbebex.android.qbook.content;

import android.app.Application;

import java.util.Hashtable;

/**
 * The static table makes the attributes shared by the whole process, not per instance.
 */
public class QBookApplication extends Application {
	private static final Hashtable<String, Object> attibutes = new Hashtable<String, Object>();
	
	public void addAttribute(String key, Object value) {
		attibutes.put(key, value);
	}
	
	public Object getAttribute(String key) {
		return attibutes.get(key);
	}
}
