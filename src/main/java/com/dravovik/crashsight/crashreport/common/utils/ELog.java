package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

public class ELog {
    private static final String TAG = "CrashSight";

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }
}
