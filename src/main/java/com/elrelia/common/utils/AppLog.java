/*
 * Static logging helpers that send every message to android.util.Log under one fixed tag, with one
 * method per log level.
 */
package com.elrelia.common.utils;

import android.util.Log;

/**
 * App-wide logger; every message goes to android.util.Log under one tag.
 */
public final class AppLog {
    private static final String TAG = "Elrelia";

    private AppLog() {}

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /**
     * The overloads that take a cause also log the throwable's stack trace.
     */
    public static void w(String message, Throwable cause) {
        Log.w(TAG, message, cause);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
