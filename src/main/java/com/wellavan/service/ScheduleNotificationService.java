package com.wellavan.service;

import org.joda.time.LocalDateTime;

/**
 * Schedules local notifications by id. Scheduling an id again replaces the earlier one.
 */
public interface ScheduleNotificationService {

    void scheduleNotification(String notificationId, String title, String message, String sound,
                              String uiIdentifier, LocalDateTime localDateTime, boolean closeApp);

    void cancelScheduledNotification(String notificationId);
}
