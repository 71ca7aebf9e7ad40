/*
 * Sends navigation log messages to AppLog at error, warning or debug level, putting NAV: in front
 * of each so they stand apart from other output.
 */
package com.elrelia.common.intent;

import com.elrelia.common.utils.AppLog;

public final class NavLog {
    private static final String PREFIX = "NAV:";

    private NavLog() {}

    public static void e(String message) {
        AppLog.e(formatMessage(message));
    }

    public static void e(String message, Exception cause) {
        AppLog.e(formatMessage(message), cause);
    }

    public static void d(String message) {
        AppLog.d(formatMessage(message));
    }

    public static void w(String message) {
        AppLog.w(formatMessage(message));
    }

    /**
     * Plain concatenation, so a null message becomes NAV:null rather than failing.
     */
    private static String formatMessage(String message) {
        return PREFIX + message;
    }

    public static void w(String message, Exception e) {
        AppLog.w(formatMessage(message), e);
    }
}
