package com.elrelia.common.activity;

import android.app.Activity;

/**
 * Interface to handle the current activity
 *
 */
public interface ActivityRegistration {

    Activity getCurrentActivity();

    void setCurrentActivity(Activity currentActivity);

    /**
     * Counterpart to setCurrentActivity, releasing the held activity reference.
     */
    void clearActivity();
}
