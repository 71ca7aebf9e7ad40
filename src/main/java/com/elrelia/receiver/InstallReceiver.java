/*
 * Passes each broadcast it receives to a new Google Ads conversion-tracking InstallReceiver, with
 * the same context and intent.
 */
package com.elrelia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		forwardGoogleTracking(context, intent);
	}

	private void forwardGoogleTracking(Context context, Intent intent)
	{
		// A new instance is made for each broadcast, so no state is kept between broadcasts.
		com.google.ads.conversiontracking.InstallReceiver googleReceiver = new com.google.ads.conversiontracking.InstallReceiver();
		googleReceiver.onReceive(context, intent);
	}

}
