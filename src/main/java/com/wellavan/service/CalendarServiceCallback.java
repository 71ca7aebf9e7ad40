/*
 * Receives the entry id, or the error with a retry flag, from CalendarService.
 */
package com.wellavan.service;

public interface CalendarServiceCallback {
    void operationComplete(String calendarEntryId);
    void operationFailed(Throwable error, boolean canRetry);
}
