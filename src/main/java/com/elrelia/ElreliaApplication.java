/*
 * Application object that starts the app's libraries once per process and keeps track of which
 * activity is on screen. onCreate receives the injected lazy dependencies, binds the idling
 * counter, and then sets up leak detection, the lifecycle monitor, Facebook, Crashlytics, chat and
 * Parse from ConfigurationLoader values, except in the leak analyzer process. The monitor's
 * listener passes activity resumes, pauses and app-hidden events to setCurrentActivity, the
 * foreground flag and clearActivity. The static getters expose that state and the shared AppFacade
 * to the rest of the app.
 */
package com.elrelia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.VisibleForTesting;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.ioc.Container;
import com.wellavan.service.AccelerometerService;
import com.wellavan.services.AndroidPersistentStorage;
import com.wellavan.utils.GlobalIdlingCounter;
import com.elrelia.common.AppFacade;
import com.elrelia.common.activity.ActivityRegistration;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.activity.ElreliaBaseActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.di.DaggerApplicationComponent;
import com.elrelia.help.livechat.ZendeskManager;
import com.elrelia.startup.StartupActivity;
import com.parse.PLog;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.squareup.leakcanary.LeakCanary;

import dagger.Lazy;
import dagger.android.AndroidInjector;
import dagger.android.support.DaggerApplication;

import io.fabric.sdk.android.Fabric;

import javax.inject.Inject;

public class ElreliaApplication extends DaggerApplication implements ActivityRegistration {

    @Inject
    Lazy<AccelerometerService> accelerometer;
    @Inject
    Lazy<AppFacade> appFacade;
    @Inject
    Lazy<GlobalIdlingCounter> globalIdlingCounter;

    /**
     * Set in onCreate. The static getters below dereference it, so they only work after the
     * application has been created.
     */
    private static ElreliaApplication elreliaApplication;
    /**
     * Static so callers can read it without the instance. Each setCurrentActivity updates it, and
     * clearActivity resets it to null.
     */
    private static ComponentName lastActivityName;
    private Activity currentActivity;

    /**
     * True from an activity's resume until its pause, as set by the lifecycle listener.
     */
    private boolean isActivityInForeground = false;

    @VisibleForTesting
    protected static ElreliaApplication getElreliaApplication() {
        return elreliaApplication;
    }

    public static AppFacade getAppFacade() {
        // The injector wraps the provider in DoubleCheck, so the first get creates the AppFacade
        // and later calls return that same instance.
        return getElreliaApplication().appFacade.get();
    }

    public static ComponentName getLastActiveActivity() {
        return lastActivityName;
    }

    @Override
    @VisibleForTesting
    public AndroidInjector<? extends DaggerApplication> applicationInjector() {
        return DaggerApplicationComponent.builder().application(this).build();
    }

    @Override
    public void onCreate() {
        // Must run first, because the Dagger base class injects the Lazy fields here and
        // initIdlingCounter reads one of them right after.
        super.onCreate();
        elreliaApplication = this;
        initIdlingCounter();

        // LeakCanary's heap analysis runs in its own process, which must not set up the app, so
        // only the idling counter binding happens there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        LeakCanary.install(this);

        ConfigurationLoader config = new ConfigurationLoader();
        initLifecycleMonitor();
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setApplicationId(config.getFacebookAppId());

        initCrashlytics(new AndroidPersistentStorage(this));
        initZopimChat(config.getZopimKey(), false);
        initParse(config);

        AppLog.d("Application OnCreate");
        // Calling get here forces the AppFacade to be built during startup rather than on first
        // use.
        appFacade.get();
    }

    public void close() {
        if (currentActivity != null) {
            currentActivity.finish();
        }
        currentActivity = null;
        // Ends the whole process with exit code 0, so nothing after close runs; the tracked
        // activity is finished first.
        System.exit(0);
    }

    public AccelerometerService getAccelerometer() {
        return accelerometer.get();
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void clearActivity() {
        AppLog.d("Current Activity is null");
        currentActivity = null;
        lastActivityName = null;
    }

    @Override
    public void setCurrentActivity(Activity activity) {
        // activity must not be null, since its component name is read immediately.
        currentActivity = activity;
        lastActivityName = currentActivity.getComponentName();

        if (currentActivity instanceof ElreliaActivity) {
            getAppFacade().setListener((ElreliaBaseActivity) currentActivity);
            AppLog.d("Current Activity is " + currentActivity.getClass().getSimpleName());
        }

        // The first activity to appear marks the app as launched. Later calls find the flag
        // already set and skip this step.
        if (!getAppFacade().isAppLaunched()) {
            getAppFacade().appLaunched();
        }
    }

    public boolean isActivityInForeground() {
        return isActivityInForeground;
    }

    public void setIsActivityInForeground(boolean activityInForeground) {
        isActivityInForeground = activityInForeground;
    }

    public void enableAccelerometer(boolean enable) {
        if (enable) {
            // A shake is passed to AppFacade only when the callback mask equals 1 and
            // DialogManager reports no dialog on screen.
            accelerometer.get().start(1, mask -> {
                if (mask == 1) {
                    if (!DialogManager.getInstance().isDialogShown()) {
                        getAppFacade().shakeDetected();
                    }
                }
            });
        } else {
            accelerometer.get().stop(1);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as soon as the base context exists, before onCreate
        // loads classes that may live in them.
        MultiDex.install(this);
    }


    protected void initIdlingCounter() {
        Container.bind(GlobalIdlingCounter.class, globalIdlingCounter.get());
    }

    protected void initZopimChat(String licenceKey, boolean disabled) {
        // With an empty key, chat stays uninitialised and only a log line is written.
        if (TextUtils.isNotEmpty(licenceKey)) {
            AppLog.d("Initialising Zopim");
            ZendeskManager.getInstance().initZendesk(licenceKey, disabled);
        } else {
            AppLog.d("Zopim Unavailable");
        }
    }

    protected void initCrashlytics(AndroidPersistentStorage persistentStorage) {
        // Set up Crashlytics, always enabled
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build();

        // Initialize Fabric to use Crashlytics
        Fabric.with(this, crashlyticsKit);
    }

    protected void initParse(ConfigurationLoader config) {
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        // The application id, client key and server URL all come from ConfigurationLoader.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(config.getParseId())
                .clientKey(config.getParseKey())
                .server(config.getParseUrl())
                .build()
        );

        // Saves the device's installation record to the server without blocking the calling
        // thread.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Subscribe to the broadcast channel
        ParsePush.subscribeInBackground("", e -> {
            // A null exception means the subscription succeeded; a failure is only logged.
            if (e == null) {
                Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
            } else {
                Log.e("com.parse.push", "failed to subscribe for push", e);
            }
        });
    }

    /**
     * Saves the current FCM token to the Parse installation when the installation has no device token.
     */
    private void manuallyPersistDeviceTokenIfNeeded() {
        // Runs on a background thread after every activity resume. It does nothing once the
        // installation has a token, and also does nothing while FCM has no token yet, so a later
        // resume tries again.
        if (ParseInstallation.getCurrentInstallation().getDeviceToken() == null) {
            PLog.d("ParseFCMFix", "Updating FCM token");
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            String token = FirebaseInstanceId.getInstance().getToken();
            if (installation != null && token != null) {
                installation.setDeviceToken(token);
                installation.setPushType("gcm");
                installation.saveInBackground(exception -> {
                    if (exception == null) {
                        PLog.d("ParseFCMFix", "FCM token saved to installation");
                    } else {
                        PLog.e("ParseFCMFix", "FCM token upload failed", exception);
                    }
                });
            }
        }
    }

    /* Internally Used methods */
    private void initLifecycleMonitor() {
        // The listener's callbacks keep currentActivity, the foreground flag and DialogManager in
        // step with what is on screen.
        ActivityLifeCycleMonitor lifeCycleMonitor = new ActivityLifeCycleMonitor();
        lifeCycleMonitor.setOnVisibilityChangeListener(new VisibilityChangeListener());
        registerActivityLifecycleCallbacks(lifeCycleMonitor);

    }

    private void enableStrictMode() {
    }

    private class VisibilityChangeListener implements ActivityLifeCycleMonitor.OnVisibilityChangeListener {

        private static final boolean DEBUG_ENABLED = false;

        @Override
        public void onActivityResumed(Activity activity) {
            log("Activity resumed " + activity.getClass().getSimpleName());
            // Each resume makes this activity the current one and, for app activities, points
            // AppFacade's listener at it.
            setCurrentActivity(activity);
            setIsActivityInForeground(true);
            DialogManager.getInstance().onResume();
            // The token check calls into Parse and Firebase, so it runs on the AsyncTask pool
            // rather than the main thread.
            AsyncTask.execute(() -> manuallyPersistDeviceTokenIfNeeded());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            log("Activity Paused " + activity.getClass().getSimpleName());
            setIsActivityInForeground(false);
            DialogManager.getInstance().onPause();
        }

        @Override
        public void onApplicationHidden() {
            log("App closing");
            // If the app is hidden while still on StartupActivity, launch is forced to done
            // instead of clearing the tracked activity. In every other case, the current activity
            // and the last activity name are cleared.
            if (currentActivity instanceof StartupActivity) {
                AppLog.e("Forcing App Launched");
                getAppFacade().appLaunched();
            } else {
                clearActivity();
            }
        }

        @Override
        public void onApplicationVisible() {
            log("App visible");
        }

        @Override
        public void onApplicationFocused() {
            log("App focused");
            // Each time the app gains focus, Facebook app events record an app activation.
            AppEventsLogger.activateApp(ElreliaApplication.this);
        }

        private void log(String text) {
        }
    }
}
