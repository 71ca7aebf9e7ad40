/*
 * Tells the AndroidDeviceInformation service that the system time changed. Any RuntimeException is
 * logged through LoggingService, and if logging fails too, its stack trace is printed, so nothing
 * escapes onReceive.
 */
package com.elrelia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.ioc.Container;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.LoggingService;
import com.elrelia.services.AndroidDeviceInformation;

public class TimeChangeReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// The cast assumes this binding; a ClassCastException is a RuntimeException and is
			// caught below.
			AndroidDeviceInformation deviceInformation = (AndroidDeviceInformation) Container.obtain(DeviceInformation.class);
			deviceInformation.timeChanged();
		}
		catch (RuntimeException e)
		{
			try
			{
				Container.obtain(LoggingService.class).logException(e);
			}
			catch (RuntimeException loggingException)
			{
				// Last resort when the logging service itself cannot be obtained or fails.
				loggingException.printStackTrace();
			}
		}
	}
}
