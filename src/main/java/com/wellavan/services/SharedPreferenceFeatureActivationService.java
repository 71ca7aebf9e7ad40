/*
 * Answers feature-flag queries from shared preferences, where a feature is a boolean entry. A key
 * is supported only if it exists and holds a boolean. A stored value of another type makes
 * getBoolean throw ClassCastException, which is logged and reported as unsupported or inactive.
 */
package com.wellavan.services;

import android.content.SharedPreferences;

import com.wellavan.ioc.Inject;
import com.wellavan.service.FeatureActivationService;
import com.wellavan.service.LoggingService;

import javax.annotation.Nonnull;

public class SharedPreferenceFeatureActivationService implements FeatureActivationService {

    private final LoggingService loggingService;
    private final SharedPreferences sharedPreferences;

    @Inject
    public SharedPreferenceFeatureActivationService(final LoggingService loggingService,
                                                    final SharedPreferences sharedPreferences) {
        this.loggingService = loggingService;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public boolean isSupported(@Nonnull final String key) {
        if (!sharedPreferences.contains(key)) {
            return false;
        }

        try {
            // Read only to test the stored type; the value itself is discarded.
            sharedPreferences.getBoolean(key, false);
            return true;

        } catch (ClassCastException classCastException) {
            loggingService.logException(classCastException);
            return false;
        }
    }

    @Override
    public boolean isActive(@Nonnull final String key) {
        try {
            // An absent key yields false through the default.
            return sharedPreferences.getBoolean(key, false);
        } catch (ClassCastException classCastException) {
            loggingService.logException(classCastException);
            return false;
        }
    }
}
