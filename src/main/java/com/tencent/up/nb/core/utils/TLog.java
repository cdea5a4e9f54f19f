package com.tencent.up.nb.core.utils;

import android.util.Log;

public class TLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
