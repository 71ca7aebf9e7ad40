/*
 * Posts a Notification carried in the intent, under the id also carried there. The basket
 * notification is the exception: while an activity is in the foreground, it is scheduled again for
 * later instead of being shown.
 */
package com.elrelia.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.ioc.Container;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.ScheduleNotificationService;
import com.elrelia.ElreliaApplication;
import com.elrelia.services.AndroidScheduleNotificationService;

import org.joda.time.LocalDateTime;

public class NotificationPublisher extends BroadcastReceiver
{

	/**
	 * Intent extra keys for the notification parcel and its id.
	 */
	public static String NOTIFICATION = "notification";
	public static String NOTIFICATION_ID = "notification-id";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// Defaults to id 0 when the extra is missing.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);

		// The basket notification is recognised by the hash code of "BASKET", the same key passed
		// to scheduleNotification below.
		if (id == "BASKET".hashCode() && ((ElreliaApplication) context.getApplicationContext()).isActivityInForeground())
		{
			AndroidScheduleNotificationService notificationService = (AndroidScheduleNotificationService) Container.obtain(ScheduleNotificationService.class);
			LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);
			// When the setting is absent, it falls back to 48 * 60 = 2880 minutes, which is two
			// days.
			int partyTimeMinutes = Container.obtain(ConfigurationProvider.class).getIntegerSetting("basket_notification_time", 48 * 60);
			// Rescheduled rather than shown, so the user is not notified while using the app.
			notificationService.scheduleNotification("BASKET", notification, LocalDateTime.now().plusMinutes(partyTimeMinutes));
		}
		else
		{
			notificationManager.notify(id, notification);
		}
	}
}
