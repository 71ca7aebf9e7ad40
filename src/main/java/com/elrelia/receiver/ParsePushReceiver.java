/*
 * Filters Parse push broadcasts and handles push opens. Pushes whose data extra is null or empty
 * are dropped. Opening a push relaunches the last active activity, or the launcher activity if
 * none is recorded, with a custom action and the push extras, and stores that intent in
 * StartupActivity.START_UP_INTENT.
 */
package com.elrelia.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elrelia.ElreliaApplication;
import com.elrelia.startup.StartupActivity;
import com.parse.ParsePushBroadcastReceiver;

public class ParsePushReceiver extends ParsePushBroadcastReceiver
{

	public static final String ACTION_PARSE_SDK = "PARSE_SDK";

	@Override
	protected void onPushReceive(Context context, Intent intent)
	{
		// Without a non-empty data payload, the superclass is never called, so no notification is
		// produced.
		if(intent.getStringExtra("com.parse.Data") != null
				&& !intent.getStringExtra("com.parse.Data").isEmpty()) {
			super.onPushReceive(context, intent);
		}
	}

	@Override
	public void onPushOpen(Context context, Intent intent)
	{
		ComponentName lastActiveActivity = ElreliaApplication.getLastActiveActivity();
		// Falls back to the component of the package's launch intent when no activity has been
		// recorded.
		Intent startupIntent = Intent.makeMainActivity(lastActiveActivity == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent() : lastActiveActivity);

		//return custom intent
		startupIntent.setAction(ACTION_PARSE_SDK);
		if(intent.getExtras() != null) {
			startupIntent.putExtras(intent.getExtras());
		}
		// Stored before the activity starts, so it is already available when the activity reads
		// it.
		StartupActivity.START_UP_INTENT = startupIntent;

		// Needed because a receiver's context is not an activity, and Android then requires a new
		// task.
		startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(startupIntent);
	}
}
