/*
 * Receives an estimated arrival time, or the lookup's error, from DirectionsService.
 */
package com.wellavan.service;

import org.joda.time.DateTime;

public interface DirectionsServiceListener {

    public void lookupCompleted(DateTime estimatedTimeOfArrival);

    public void lookupFailed(Throwable error);
}
