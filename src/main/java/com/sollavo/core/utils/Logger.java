package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log, written to the Android log under one tag.
 */
public class Logger {
    /**
     * Every level uses this one tag, so filtering the log by it shows all of the app's messages.
     */
    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }
}
