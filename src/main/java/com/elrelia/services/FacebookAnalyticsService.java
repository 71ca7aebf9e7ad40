package com.elrelia.services;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.wellavan.ioc.Inject;
import com.wellavan.service.AnalyticsService;

import java.util.Map;

/**
 * Forwards events to the Facebook app events logger. Session and customer id calls do nothing.
 */
public class FacebookAnalyticsService implements AnalyticsService {

    private final AppEventsLogger logger;

    @Inject
    public FacebookAnalyticsService(final Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void endSession() {
        // Not used in facebook
    }

    @Override
    public void startSession() {
        // Not used in facebook
    }

    /**
     * Record a screen view as an event with the given name
     *
     * @param contextName The name of the context - i.e. the screen name.
     */
    @Override
    public void tagScreen(final String contextName) {
        // Screen views share one namespace with other events, since both are plain event names.
        logger.logEvent(contextName);
    }

    /**
     * Record an event with no parameters.
     *
     * @param eventName The name of the event
     */
    @Override
    public void tagEvent(final String eventName) {
        // Logged with no parameter bundle.
        logger.logEvent(eventName, null);
    }

    /**
     * Record an event with the given parameters as key/value pairs
     *
     * @param eventName       The name of the event
     * @param eventProperties The properties of the event as key/value pairs
     */
    @Override
    public void tagEvent(final String eventName, final Map<String, Object> eventProperties) {
        // Properties are converted to a Bundle before logging.
        logger.logEvent(eventName, AnalyticsServiceUtils.mapToBundle(eventProperties));
    }

    /**
     * Record an event with the given parameters as key/value pairs; the duration is ignored
     *
     * @param eventName            The name of the event
     * @param eventProperties      The properties of the event as key/value pairs
     * @param durationMilliseconds The duration of the event in milliseconds
     */
    @Override
    public void tagEvent(final String eventName, final Map<String, Object> eventProperties, final long durationMilliseconds) {
        // The duration is dropped.
        tagEvent(eventName, eventProperties);
    }

    /**
     * Not used in facebook
     *
     * @param customerId The ID to identify this user
     */
    @Override
    public void setCustomerId(final String customerId) {

    }
}
