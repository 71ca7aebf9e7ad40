package com.elrelia;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Turns activity lifecycle callbacks into app visibility changes by counting started activities:
 * the first start makes the app visible, the last stop hides it, and the first resume after it
 * became visible focuses it. A stop for a configuration change does not hide the app.
 */
public class ActivityLifeCycleMonitor implements Application.ActivityLifecycleCallbacks {

    private OnVisibilityChangeListener listener;
    private int startedActivities = 0;
    private boolean focusPending = false;
    private boolean changingConfigurations = false;

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && !changingConfigurations) {
            focusPending = true;
            listener.onApplicationVisible();
        }
        changingConfigurations = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        listener.onActivityResumed(activity);
        if (focusPending) {
            focusPending = false;
            listener.onApplicationFocused();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (activity.isChangingConfigurations()) {
            changingConfigurations = true;
        } else if (startedActivities == 0) {
            listener.onApplicationHidden();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface OnVisibilityChangeListener {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onApplicationHidden();

        void onApplicationVisible();

        void onApplicationFocused();
    }
}
