package com.welbebex.android.qbook.kingofmt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
