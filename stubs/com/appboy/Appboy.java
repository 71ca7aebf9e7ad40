// Stand-in for the Appboy (Braze) SDK's Appboy: keeps the current user in memory, sends nothing.
package com.appboy;

import android.content.Context;

import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;

public class Appboy {

    private static Appboy instance;
    private static AppboyConfig config;

    private AppboyUser currentUser;

    private Appboy() {
    }

    public static boolean configure(Context context, AppboyConfig config) {
        Appboy.config = config;
        return true;
    }

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    /**
     * Logs nothing in this stub, unlike the Appboy SDK, which records the event for upload.
     */
    public void logCustomEvent(String eventName) {
    }

    public void logCustomEvent(String eventName, AppboyProperties properties) {
    }

    public synchronized void changeUser(String userId) {
        currentUser = new AppboyUser(userId);
    }

    public synchronized AppboyUser getCurrentUser() {
        return currentUser;
    }
}
