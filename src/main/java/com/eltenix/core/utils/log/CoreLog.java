/*
 * Passes SDK log lines to android.util.Log. String.valueOf turns a null message into the text
 * "null" before Log receives it.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * Log lines of the SDK's core and push code.
 */
public class CoreLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
