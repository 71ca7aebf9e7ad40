/*
 * Sends analytics events to Firebase Analytics. Event names have their spaces replaced by
 * underscores, and parameter maps are converted to Bundles by AnalyticsServiceUtils.mapToBundle.
 * The customer ID becomes the analytics user ID.
 */
package com.elrelia.services;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.wellavan.ioc.Inject;
import com.wellavan.service.AnalyticsService;

import java.util.Map;

public class AndroidFirebaseAnalyticsService implements AnalyticsService {

    private final FirebaseAnalytics firebaseAnalytics;

    @Inject
    public AndroidFirebaseAnalyticsService(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void tagEvent(String caption) {
        caption = AnalyticsServiceUtils.replaceSpaceWithUnderscore(caption);
        // A null Bundle logs the event with no parameters.
        firebaseAnalytics.logEvent(caption, null);
    }

    @Override
    public void tagEvent(String caption, Map<String, Object> elements) {
        caption = AnalyticsServiceUtils.replaceSpaceWithUnderscore(caption);
        // Nested maps become nested Bundles, and long strings are cut to
        // AnalyticsServiceUtils.MAX_STRING_LENGTH.
        Bundle bundle = AnalyticsServiceUtils.mapToBundle(elements);
        firebaseAnalytics.logEvent(caption, bundle);
    }

    @Override
    public void tagEvent(String caption, Map<String, Object> elements, long updateCurrentScreenTimeInterval) {
        // Logged exactly as the two-argument form.
        tagEvent(caption, elements);
    }

    @Override
    public void startSession() {

    }

    @Override
    public void setCustomerId(String customerId) {
        firebaseAnalytics.setUserId(customerId);
    }


    @Override
    public void tagScreen(String screenName) {

    }

    @Override
    public void endSession() {

    }
}
