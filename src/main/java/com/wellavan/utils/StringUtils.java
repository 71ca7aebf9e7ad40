/*
 * Joins a list of CharSequences with a delimiter, returning "" for a null or empty list; for
 * example, ["a","b","c"] with ", " gives "a, b, c".
 */
package com.wellavan.utils;

import java.util.List;

public class StringUtils {

    public static String separatedList(CharSequence delimiter, List<CharSequence> charSequences) {
        if(charSequences == null || charSequences.isEmpty()) {
            return "";
        }
        if(charSequences.size() == 1) {
            return charSequences.get(0).toString();
        }
        StringBuilder builder = new StringBuilder(charSequences.get(0).toString());
        for(int i=1; i<charSequences.size(); i++) {
            builder.append(delimiter).append(charSequences.get(i));
        }
        return builder.toString();
    }
}
