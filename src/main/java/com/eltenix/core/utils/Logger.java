/*
 * Wraps android.util.Log behind one global switch. d and r both write at debug level and e writes
 * at error level, and each varargs form builds its line with String.format.
 */
package com.eltenix.core.utils;

import android.util.Log;

/**
 * All output goes under the "ElteNix" tag and is on by default.
 */
public class Logger {
    private static final String TAG = "ElteNix";
    /**
     * The flag is static, so a single setLogEnabled call silences or restores output for every
     * caller in the process.
     */
    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean isEnabled) {
        logEnabled = isEnabled;
    }

    public static void d(String logMessage) {
        if (logEnabled) {
            Log.d(TAG, logMessage);
        }
    }

    public static void d(String format, Object... args) {
        if (logEnabled) {
            // A null args array logs format as it is; otherwise String.format fills it, for
            // example d("code %d", 200) logs "code 200".
            String logLine = (args != null) ? String.format(format, args) : format;
            Log.d(TAG, logLine);
        }
    }

    public static void e(String logMessage) {
        if (logEnabled) {
            Log.e(TAG, logMessage);
        }
    }

    public static void e(String format, Object... args) {
        if (logEnabled) {
            String logLine = (args != null) ? String.format(format, args) : format;
            Log.e(TAG, logLine);
        }
    }

    public static void r(String logMessage) {
        if (logEnabled) {
            Log.d(TAG, logMessage);
        }
    }

    public static void r(String format, Object... args) {
        if (logEnabled) {
            String logLine = (args != null) ? String.format(format, args) : format;
            Log.d(TAG, logLine);
        }
    }
}
