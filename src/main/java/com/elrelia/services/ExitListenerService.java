/*
 * Runs as a started service so that it hears when the app's task is removed. If the removed task's
 * root component is the startup activity, it tells the app facade the app terminated and stops
 * itself.
 */
package com.elrelia.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.elrelia.ElreliaApplication;

public class ExitListenerService extends Service {

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        ComponentName task = rootIntent.getComponent();
        // The match is a substring of the short class name, so any component whose name contains
        // StartupActivity counts.
        if (task.getShortClassName().contains("StartupActivity")) {
            ElreliaApplication.getAppFacade().appTerminated();
            this.stopSelf();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
