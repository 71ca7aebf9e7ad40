package com.wellavan.service;

import java.util.Map;

/**
 * The interface wrapper around the concrete Analytics Service implementation (e.g. Adobe Analytics, Google Analytics, etc).
 * Use the methods here to "tag" events in the app.
 */
public interface AnalyticsService {

    /**
     * Tag an event (which will not be a screen view)
     * @param eventName the event name.
     */
    void tagEvent(String eventName);

    /**
     * Tag an event with some custom attributes
     * @param eventName the event name.
     * @param attributes a map of attributes for this event
     */
    void tagEvent(String eventName, Map<String, Object> attributes);

    /**
     * Tag an event with some custom attributes
     * @param eventName the event name.
     * @param duration the duration (in milliseconds) to associate with this event.
     * @param attributes a map of attributes for this event
     */
    void tagEvent(String eventName, Map<String, Object> attributes, long duration);

    /**
     * Tag that a particular screen has been viewed
     * @param screenName the name of the screen.
     */
    void tagScreen(String screenName);

    /**
     * Set the customer ID to use for analytics reporting
     * @param customerId the customer ID value.
     */
    void setCustomerId(String customerId);

    /**
     * Opens an analytics session for the following tagged events.
     */
    void startSession();

    /**
     * Closes the session opened by startSession. Events tagged after this fall outside that
     * session.
     */
    void endSession();
}
