/*
 * Static logging front end: each level method compares its level with enabledLevel and, if it
 * passes, forwards the message to the current handler, which by default writes to android.util.Log
 * under the tag BulkDownload.
 */
package com.syvetix.bulkdownload;

public class Log {
    public interface LogHandler {
        /**
         * Gets called to print out a log message.
         *
         * @param level The level number of the log message. LEVEL_VERBOSE (0),
         *   LEVEL_DEBUG (1), LEVEL_INFO (2), LEVEL_WARN (3) or LEVEL_ERROR (4)
         *   are passed by this library.
         * @param message The message text of the log message.
         */
        public void log(int level, String message);
    }

    /**
     * Levels other than the five passed by this library are dropped without output.
     */
    public static class AndroidLogHandler implements LogHandler {
        private String tag;

        public AndroidLogHandler(String tag) {
            this.tag = tag;
        }

        @Override
        public void log(int level, String message) {
            if (level == Log.LEVEL_VERBOSE) {
                android.util.Log.v(this.tag, message);
            }
            else if (level == Log.LEVEL_DEBUG) {
                android.util.Log.d(this.tag, message);
            }
            else if (level == Log.LEVEL_INFO) {
                android.util.Log.i(this.tag, message);
            }
            else if (level == Log.LEVEL_WARN) {
                android.util.Log.w(this.tag, message);
            }
            else if (level == Log.LEVEL_ERROR) {
                android.util.Log.e(this.tag, message);
            }
        }
    }

    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_VERBOSE = LEVEL_ALL;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    /**
     * Higher than every message level, so setting enabledLevel to it silences all output.
     */
    public static final int LEVEL_NONE = 10;

    /**
     * Read on every call; messages whose level is below it are dropped, so with LEVEL_WARN (3)
     * only w and e reach the handler.
     */
    public static int enabledLevel = LEVEL_ALL;

    public static final LogHandler defaultLogHandler = new AndroidLogHandler("BulkDownload");
    private static LogHandler logHandler = Log.defaultLogHandler;

    public static void setLogHandler(LogHandler newLogHandler) {
        // Passing null restores the default handler, so logHandler is never null.
        Log.logHandler = (newLogHandler != null) ? newLogHandler : Log.defaultLogHandler;
    }

    public static void v(String message) {
        // LEVEL_VERBOSE equals LEVEL_ALL (0), so verbose messages pass only while enabledLevel is
        // 0 or lower.
        if(Log.LEVEL_VERBOSE >= Log.enabledLevel) {
            Log.logHandler.log(Log.LEVEL_VERBOSE, message);
        }
    }

    public static void d(String message) {
        if(Log.LEVEL_DEBUG >= Log.enabledLevel) {
            Log.logHandler.log(Log.LEVEL_DEBUG, message);
        }
    }

    public static void i(String message) {
        if(Log.LEVEL_INFO >= Log.enabledLevel) {
            Log.logHandler.log(Log.LEVEL_INFO, message);
        }
    }

    public static void w(String message) {
        if(Log.LEVEL_WARN >= Log.enabledLevel) {
            Log.logHandler.log(Log.LEVEL_WARN, message);
        }
    }

    public static void e(String message) {
        // Errors pass at any enabledLevel up to 4; only LEVEL_NONE or another value above 4 hides
        // them.
        if(Log.LEVEL_ERROR >= Log.enabledLevel) {
            Log.logHandler.log(Log.LEVEL_ERROR, message);
        }
    }
}
