// Stand-in for the Facebook SDK's AppEventsLogger: records event names in memory, sends nothing.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private final List<String> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Keeps only the event name: parameters are dropped and nothing is sent, unlike the real
     * logger.
     */
    public synchronized void logEvent(String eventName, Bundle parameters) {
        events.add(eventName);
    }
}
