/*
 * Converts a loosely typed map of analytics parameters into an Android Bundle, normalising keys
 * and keeping string values within MAX_STRING_LENGTH characters.
 */
package com.elrelia.services;

import android.os.Bundle;

import com.google.gson.Gson;
import com.elrelia.common.utils.TextUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsServiceUtils {

    public static final int MAX_STRING_LENGTH = 100;

    public static Bundle mapToBundle(Map json) {
        Bundle bundle = new Bundle();

        // Entries whose key is not a String are skipped, and each key has its spaces turned into
        // underscores, so "order total" is stored as "order_total".
        for (Map.Entry e : (Set<Map.Entry>) json.entrySet()) {
            if (e.getKey() instanceof String) {
                String key = replaceSpaceWithUnderscore((String) e.getKey());
                Object value = e.getValue();
                if (value instanceof Map) {
                    bundle.putBundle(key, mapToBundle((Map) value));
                } else if (value instanceof List) {
                    List list = (List) value;
                    // An empty list adds nothing, and a non-empty one is stored as its JSON text,
                    // shortened to MAX_STRING_LENGTH.
                    if (list.size() > 0) {
                        bundle.putString(key, TextUtils.truncateWithDots(new Gson().toJson(value), MAX_STRING_LENGTH));
                    }
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof String) {
                    bundle.putString(key, TextUtils.truncateWithDots((String) value, MAX_STRING_LENGTH));
                }  else if (value instanceof BigDecimal) {
                    // A BigDecimal becomes a double, so 12.50 is stored as 12.5 and very long
                    // decimals can lose precision.
                    double doubleValue = ((BigDecimal) value).doubleValue();
                    bundle.putDouble(key, doubleValue);
                } else {
                    // Any other type, such as Long, Double, Boolean or null, is stored as its
                    // String.valueOf text.
                    bundle.putString(key, TextUtils.truncateWithDots(String.valueOf(value), MAX_STRING_LENGTH));
                }
            }
        }
        return bundle;
    }

    public static String replaceSpaceWithUnderscore(String value) {
        return value.replace(" ", "_");
    }

}
