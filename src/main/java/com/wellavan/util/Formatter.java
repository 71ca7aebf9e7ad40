/*
 * Text helpers for capitalizing words and for rendering a timestamp as a localized relative
 * phrase. The date helper picks one of four localized message keys (today, yesterday, within the
 * last week, or older) and fills their day and time placeholders. The time comes from the supplied
 * format; day names and dates come from patterns in the default locale.
 */
package com.wellavan.util;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class Formatter {
    public static String capitalizeFirstWord(final String phrase) {
        if (phrase == null || phrase.length() == 0) {
            // Null or empty input gives an empty string rather than throwing.
            return "";
        }

        // Only the first character changes, e.g. "hello world" becomes "Hello world".
        return phrase.substring(0, 1).toUpperCase() + phrase.substring(1);
    }

    public static String capitalizeString(final String string) {
        // Splitting on single spaces yields empty pieces for runs of spaces; a string of only
        // spaces splits to no pieces at all.
        final String[] words = string.split(" ");
        if (words.length == 0) {
            return "";
        }

        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < words.length; ++i) {
            if (words[i].length() == 0) {
                // Skipping empty pieces collapses repeated spaces, e.g. "hello  world" becomes
                // "Hello World".
                continue;
            }

            b.append(Character.toUpperCase(words[i].charAt(0)));
            b.append(words[i].substring(1));
            b.append(" ");
        }

        // trim removes the separator appended after the last word.
        return b.toString().trim();
    }

    public static String formatDateToRelativeWithTime(final DateTime dateTime, final SimpleDateFormat timeFormatter) {
        // Built per call in the default locale, giving output such as "Monday" and "Monday, 05
        // Mar".
        final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE");
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE, dd MMM");

        final LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);

        String relativeDate;

        // "today" and "yesterday" compare calendar days in the time's own zone
        if(dateTime.toLocalDate().equals(DateTime.now(dateTime.getZone()).toLocalDate())) {
            relativeDate = localisationProvider.localise("today_with_time", "time", timeFormatter.format(dateTime.toDate()));
        } else if(dateTime.toLocalDate().equals(DateTime.now(dateTime.getZone()).minusDays(1).toLocalDate())) {
            relativeDate = localisationProvider.localise("yesterday_with_time", "time",  timeFormatter.format(dateTime.toDate()));
        } else if(dateTime.isAfter(DateTime.now().minusWeeks(1))) {
            relativeDate = localisationProvider.localise("weekday_with_time",  "day", dayFormatter.format(dateTime.toDate()), "time", timeFormatter.format(dateTime.toDate()));
        } else {
            // Older dates, including one exactly a week ago, use the day-and-date pattern.
            relativeDate = localisationProvider.localise("longer_than_a_week_with_time",  "day", dateFormatter.format(dateTime.toDate()), "time", timeFormatter.format(dateTime.toDate()));
        }

        return relativeDate;
    }
}
