/*
 * Passes every message to android.util.Log at the matching level under the tag Namo.
 */
package com.qualetia.android;

import android.util.Log;

/**
 * Writes the SDK's log lines under one tag. A message with arguments is a format for them.
 */
final class LogHelper {

    private static final String TAG = "Namo";

    private LogHelper() {
        //private constructor to prevent instantiation; only static members
    }

    static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is logged as it is, so a plain message that contains '%'
        // cannot make String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
