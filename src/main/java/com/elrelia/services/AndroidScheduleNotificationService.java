package com.elrelia.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.wellavan.ioc.Inject;
import com.wellavan.service.ScheduleNotificationService;
import com.elrelia.R;
import com.elrelia.category.CategoryListPresenterActivity;
import com.elrelia.receiver.NotificationPublisher;

import org.joda.time.LocalDateTime;

/**
 * Schedules local notifications with the {@link AlarmManager}, published by {@link NotificationPublisher}.
 */
public class AndroidScheduleNotificationService implements ScheduleNotificationService {

    Context context;

    @Inject
    public AndroidScheduleNotificationService(final Context context) {
        this.context = context;
    }

    @Override
    public void scheduleNotification(String notificationId,
                                     String title, String message, String sound, String uiIdentifier,
                                     LocalDateTime localDateTime, boolean closeApp) {
        // An Android Notification also requires a PendingIntent for
        // different actions.
        // This PendingIntent points to an Activity
        Intent resultIntent = new Intent(
                context.getApplicationContext(),
                CategoryListPresenterActivity.class);
        // Brings an existing instance of the activity to the top instead of stacking another copy.
        resultIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The parent stack of the activity is added so that the back button
        // navigates through the app instead of leaving it
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(CategoryListPresenterActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Every notification uses request code 0, so all of them share one content PendingIntent,
        // updated in place.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title) // Add title
                .setContentText(message) // Add message
                // Add the message to a stylized area
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(resultPendingIntent) // Attach PendingIntent
                // Default sound and vibration
                .setDefaults(NotificationCompat.DEFAULT_SOUND |
                        NotificationCompat.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(resultPendingIntent)
                // The notification is removed from the status bar when the user taps it
                .setAutoCancel(true);

        scheduleNotification(notificationId, builder.build(), localDateTime);
    }

    /**
     * Schedules the given notification to be published at the trigger time
     */
    public void scheduleNotification(String notificationId, Notification notification, LocalDateTime triggerTime) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        // The string id is reduced to its hashCode. The same string always gives the same int, so
        // rescheduling replaces the alarm and cancel finds it. Two different strings with equal
        // hashes share one slot.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId.hashCode());
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

        // FLAG_UPDATE_CURRENT swaps the Notification extra of an alarm already scheduled under the
        // same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // toDate() interprets the LocalDateTime in the device's default time zone. RTC_WAKEUP
        // fires even while the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.toDate().getTime(), pendingIntent);
    }

    @Override
    public void cancelScheduledNotification(String notificationId) {
        // The alarm is matched by component and request code. Extras take no part in PendingIntent
        // matching.
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId.hashCode());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
