// Stand-in for the Parse SDK's PLog: writes to the Android log at or above the level set on Parse.
package com.parse;

import android.util.Log;

public final class PLog {

    private PLog() {
    }

    public static void d(String tag, String message) {
        if (Parse.logLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if (Parse.logLevel <= Log.ERROR) {
            Log.e(tag, message, tr);
        }
    }
}
