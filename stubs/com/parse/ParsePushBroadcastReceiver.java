// Stand-in for the Parse SDK's ParsePushBroadcastReceiver: routes the receive and open actions to their hooks.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
    public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_RECEIVE.equals(action)) {
            onPushReceive(context, intent);
        } else if (ACTION_PUSH_OPEN.equals(action)) {
            onPushOpen(context, intent);
        }
    }

    /**
     * Both hooks are empty here; in Parse the defaults show a notification and open an activity.
     */
    protected void onPushReceive(Context context, Intent intent) {
    }

    protected void onPushOpen(Context context, Intent intent) {
    }
}
