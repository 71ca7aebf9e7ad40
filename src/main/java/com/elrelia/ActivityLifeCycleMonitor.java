package com.elrelia;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns activity lifecycle callbacks into app visibility changes by counting started activities:
 * the first start makes the app visible, the last stop hides it, and the first resume after it
 * became visible focuses it. The hiding is reported after a short delay, so neither a
 * configuration change nor a switch whose old activity stops before the new one starts hides it.
 */
public class ActivityLifeCycleMonitor implements Application.ActivityLifecycleCallbacks {

    private static final long HIDE_DELAY_MS = 700;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideCheck = this::hideIfNothingStarted;
    private OnVisibilityChangeListener listener;
    private int startedActivities = 0;
    private boolean visible = false;
    private boolean focusPending = false;

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (!visible) {
            visible = true;
            focusPending = true;
            listener.onApplicationVisible();
        }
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
        if (startedActivities == 0) {
            handler.postDelayed(hideCheck, HIDE_DELAY_MS);
        }
    }

    private void hideIfNothingStarted() {
        if (startedActivities == 0 && visible) {
            visible = false;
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
