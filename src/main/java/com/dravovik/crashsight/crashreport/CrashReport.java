package com.dravovik.crashsight.crashreport;

import android.util.Log;

import java.util.Map;

/**
 * Posts exception reports. The crash-report server is not part of this project, so a report is
 * written as one log entry under the tag "CrashReport", with each part that is given.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void postException(int category, String exceptionName, String exceptionMessage, String stackTrace,
                                     Map<String, String> extraInfo, int dumpType, String attachment) {
        StringBuilder report = new StringBuilder("category:").append(category)
                .append("\nname:").append(exceptionName)
                .append("\nmessage:").append(exceptionMessage)
                .append("\ndumpType:").append(dumpType);
        if (stackTrace != null) {
            report.append("\nstack:").append(stackTrace);
        }
        if (extraInfo != null) {
            report.append("\nextra:").append(extraInfo);
        }
        if (attachment != null) {
            report.append("\nattachment:").append(attachment);
        }
        Log.e(TAG, report.toString());
    }
}
