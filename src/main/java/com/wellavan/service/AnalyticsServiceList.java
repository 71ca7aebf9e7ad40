/*
 * Fans each AnalyticsService call out to every registered service, in list order, so one tag
 * reaches several analytics backends at once. Services join and leave through add and remove, and
 * this class adds no state or filtering of its own. With no services registered, every tag call
 * does nothing.
 */
package com.wellavan.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An extension of AnalyticsService that tags analytics across multiple analytics services.
 */
public class AnalyticsServiceList implements AnalyticsService {

    /**
     * The list is wrapped by Collections.synchronizedList, so add and remove calls from different
     * threads do not corrupt it; duplicates are allowed and get every call twice.
     */
    private List<AnalyticsService> services = Collections.synchronizedList(new ArrayList<>());

    public AnalyticsServiceList() {}

    /**
     * Helper method to build an attributes map
     * @param attributes array of key / value values
     * @return the name value mapping for the key / value pairs passed in.
     */
    public static Map<String,String> buildAttributeMap(String... attributes) {
        Map<String,String> attributeMap = new HashMap<>();
        // Even indexes are keys and odd indexes are their values, so ("screen", "home", "step",
        // "2") gives {screen=home, step=2}. A repeated key keeps its last value, and an odd count
        // throws ArrayIndexOutOfBoundsException on the final key.
        for (int i=0; i<attributes.length; i+=2) {
            attributeMap.put(attributes[i], attributes[i+1]);
        }

        return attributeMap;
    }

    public boolean add(AnalyticsService analyticsService){
        return services.add(analyticsService);
    }

    /**
     * Inserts at position i, which sets when this service is called relative to the others; an
     * index outside 0..size throws IndexOutOfBoundsException.
     */
    public void add(int i, AnalyticsService analyticsService){
        services.add(i, analyticsService);
    }

    public boolean remove(AnalyticsService analyticsService){
        return services.remove(analyticsService);
    }

    @Override
    public void tagScreen(String screenName) {
        // Calls each service in turn, so an exception from one stops the services after it.
        for (AnalyticsService service : services) {
            service.tagScreen(screenName);
        }
    }

    @Override
    public void tagEvent(String eventName) {
        for (AnalyticsService service : services) {
            service.tagEvent(eventName);
        }
    }

    @Override
    public void tagEvent(String eventName, Map<String,Object> attributes) {
        for (AnalyticsService service : services) {
            service.tagEvent(eventName, attributes);
        }
    }

    @Override
    public void tagEvent(String eventName, Map<String, Object> attributes, long duration) {
        for (AnalyticsService service : services) {
            service.tagEvent(eventName, attributes, duration);
        }
    }

    @Override
    public void setCustomerId(String customerId) {
        for (AnalyticsService service : services) {
            service.setCustomerId(customerId);
        }
    }

    @Override
    public void startSession() {
        for (AnalyticsService service : services) {
            service.startSession();
        }
    }

    @Override
    public void endSession() {
        for (AnalyticsService service : services) {
            service.endSession();
        }
    }

}
