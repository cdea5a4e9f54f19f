package com.syrotro.gcloud.msdk.pixui.core.tools;

import android.util.Log;

public class MSDKLog {
    private static final String TAG = "MSDK";

    public static void d(String seq, String message) {
        Log.d(TAG, "[" + seq + "] " + message);
    }

    public static void e(String seq, String message) {
        Log.e(TAG, "[" + seq + "] " + message);
    }
}
