/*
 * Holds process-wide key/value attributes shared across all components of the app.
 */
package com.welbebex.android.qbook;

import android.app.Application;

import java.util.Hashtable;

public class QBookApplication extends Application {

    /**
     * The map is static, so every instance shares it; Hashtable rejects null keys and values.
     */
    private final static Hashtable<String, Object> attibutes =  new Hashtable<String, Object>();

    public void addAttribute(String key, Object value){
        attibutes.put(key, value);
    }

    public Object getAttribute(String key){
        return attibutes.get(key);
    }

}
