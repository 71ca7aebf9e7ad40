package com.wellavan.util;

import java.util.Calendar;

/**
 * Card expiry and number checks. A year below 100 is taken to be in the current century.
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    public static boolean hasYearPassed(int year, Calendar now) {
        return fullYear(year, now) < now.get(Calendar.YEAR);
    }

    /**
     * The month is 1-based. The expiry month itself has not passed.
     */
    public static boolean hasMonthPassed(int year, int month, Calendar now) {
        final int fullYear = fullYear(year, now);
        final int currentYear = now.get(Calendar.YEAR);
        return fullYear < currentYear || (fullYear == currentYear && month < now.get(Calendar.MONTH) + 1);
    }

    /**
     * True for a non-empty run of the digits 0-9 only.
     */
    public static boolean isWholePositiveNumber(String value) {
        return value != null && value.matches("[0-9]+");
    }

    private static int fullYear(int year, Calendar now) {
        return year < 100 ? now.get(Calendar.YEAR) / 100 * 100 + year : year;
    }
}
