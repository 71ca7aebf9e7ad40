package com.elrelia.common.utils;

/**
 * Null-safe string checks.
 */
public final class TextUtils {
    private static final String DOTS = "...";

    private TextUtils() {}

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * The result is at most maxLength long, the dots included.
     */
    public static String truncateWithDots(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - DOTS.length()) + DOTS;
    }
}
