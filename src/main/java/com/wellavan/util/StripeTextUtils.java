package com.wellavan.util;

/**
 * Text checks for card input.
 */
public final class StripeTextUtils {

    private StripeTextUtils() {
    }

    /**
     * Null, empty and whitespace-only text is blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String nullIfBlank(String value) {
        return isBlank(value) ? null : value;
    }

    /**
     * Null stays null.
     */
    public static String removeSpacesAndHyphens(String value) {
        return value == null ? null : value.replaceAll("[\\s-]", "");
    }
}
