/*
 * Static logging with one default tag: log and the d methods write debug output only while the
 * flag is on, while info and error always write.
 */
package com.lordavia.core.service;

import android.util.Log;

public class Logger {
    private static final String TAG = "AudioFit";
    /**
     * On until setDebug(false) is called; the flag is shared by all callers.
     */
    private static boolean debug = true;

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void d(String msg) {
        log(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // An empty tag falls back to the default one; log(tag, msg) does no such fallback.
        log(tag.isEmpty() ? TAG : tag, msg);
    }

    public static void d(String msg, Throwable e) {
        if (debug) Log.d(TAG, msg, e);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
