/*
 * Sets up shared app services when a concrete subclass is constructed: it wipes storage after a
 * launch that ended too early, restores the persisted EventBus, wraps the request factory so every
 * request carries version and language headers, and publishes an instance of each app version
 * class passed since the stored one. It subscribes itself to the bus so each MutatedBusEvent
 * writes the bus to permanent storage, and installs a Container initializer that subscribes
 * objects to the bus. GET responses reporting a newer version make it ask its listener to show an
 * update dialog at most once per eight hours.
 */
package com.wellavan.facade;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.MutatedBusEvent;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.Provider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.util.PersistentStorageSeeder;
import com.wellavan.util.RequestFactorySeeder;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public abstract class AppFacade {
    private final LocalisationProvider localisationProvider;
    protected final EventBus eventBus;
    protected final PersistentStorage storage;
    private final LoggingService loggingService;

    protected WeakListener<AppFacadeListener> listener = new WeakListener<>();

    /**
     * Called from the constructor through performUpgrade and AppRequestFactory, before subclass
     * fields are initialised, so implementations must not rely on them; the class returned needs
     * an accessible no-argument constructor and should extend the earlier version classes.
     */
    protected abstract Class<? extends AppVersion> getVersion();

    protected AppFacade(RequestFactory requestFactory, DeviceInformation deviceInformation, RunLoopScheduler scheduler, PersistentStorage storage) {
        this.storage = storage;
        // Obtained first because bindEventBus and previousVersion log through it.
        this.loggingService = Container.obtain(LoggingService.class);

        // The flag is still set only if the previous launch neither reached the deferred reset
        // below nor called appTerminated; then all cached and permanent data is cleared before the
        // bus is restored.
        if (this.storage.getBoolPreference("app_launching", false)) {
            this.storage.setBoolPreference("app_launching", false);

            this.storage.clearCacheStorage();
            this.storage.clearPermanentStorage();
        }
        else {
            this.storage.setBoolPreference("app_launching", true);

            // Clears the flag once the deferred delay passes, so only a launch that dies before
            // then triggers the wipe on the next launch.
            scheduler.scheduleDeferred(1000L, () -> {
                this.storage.setBoolPreference("app_launching", false);
            });

        }

        // Must run before Container.obtain(EventBus.class) below so a restored bus is the one
        // obtained and subscribed to, and so debug mode is set before this constructor subscribes
        // anything.
        this.bindEventBus();

        // The wrapper is bound under RequestFactory.class in the Container in place of the factory
        // passed in.
        requestFactory = new AppRequestFactory(requestFactory, deviceInformation);
        Container.bind(RequestFactory.class, requestFactory);

        // Calls Provider.resetCurrentMillisOffset on each device time change.
        deviceInformation.addTimeChangeListener(Provider::resetCurrentMillisOffset);

        this.localisationProvider = Container.obtain(LocalisationProvider.class);

        this.eventBus = Container.obtain(EventBus.class);
        // Registers serializeEventBus, found by scanning the subclass chain up to AppFacade.
        this.eventBus.subscribe(this);

        // From here on, each object the Container passes to this function is subscribed to the bus
        // and returned unchanged.
        Container.initializer = new Function<Object, Object>() {
            @Nullable
            @Override
            public Object apply(Object object) {
                AppFacade.this.eventBus.subscribe(object);

                return object;
            }
        };

        // Runs only after the bus is bound and subscribed to, so the version events it publishes
        // reach the subscribers already registered.
        this.performUpgrade();

        this.localisationProvider.getContent();
    }

    public void setListener(AppFacadeListener listener) {
        this.listener = new WeakListener<>(listener);
    }

    public String getUnableToGetDataText() {
        return localise("unable_to_get_data");
    }

    public String getCouldNotConnectToInternet() {
        return this.localisationProvider.localise("no_internet_error_message");
    }

    public String getErrorDialogTitle() {
        return this.localisationProvider.localise("error_text");
    }

    public String getAllowNotificationsForOrderUpdates() {
        return this.localisationProvider.localise("allow_notifications_for_order_updates");
    }

    public String getLocationProvidersNotAvailableErrorText() {
        return this.localisationProvider.localise("omi_location_providers_not_available");
    }

    public String getLocationNotAvailableErrorText() {
        return this.localise("omi_location_not_available");
    }

    public String getSettingsButtonText() {
        return localise("settings_button_text");
    }

    public void appTerminated() {
        // Clearing the flag on a normal exit keeps the next launch from wiping storage even if
        // this one ended within the deferred delay.
        storage.setBoolPreference("app_launching", false);
    }

    public void appLaunched(Map<String, String> props) {
        RequestFactorySeeder.realize(props);
        PersistentStorageSeeder.realize(props);
    }

    public String localise(String key) {
        return localisationProvider.localise(key);
    }

    /**
     * Methods
     */

    private void performUpgrade() {
        // Collects version classes from the current one up its superclass chain, stopping before
        // the stored previous version, then publishes a Container instance of each, oldest first.
        // With no stored version, or one equal to the current class, nothing is published; the
        // stored class is expected to be the current class or one of its superclasses.
        List<Class> upgradeList = new ArrayList<>();

        Class currentVersion = getVersion();
        Class previousVersion = previousVersion();

        // Example: stored V1 and current V3 extends V2 extends V1 give the list [V3, V2].
        while (previousVersion != null && !currentVersion.equals(previousVersion)) {
            upgradeList.add(currentVersion);
            currentVersion = currentVersion.getSuperclass();
        }

        // Iterating backwards publishes V2 before V3, oldest first.
        ListIterator<Class> iterator = upgradeList.listIterator(upgradeList.size());

        while (iterator.hasPrevious()) {
            Class clazz = iterator.previous();

            eventBus.publish(Container.obtain(clazz));
        }
    }

    private Class previousVersion() {
        Class clazz = null;

        // Returns null when the file is absent or cannot be read; read failures are logged, not
        // thrown.
        if (storage.fileExistsInDirectory("_appVersion", storage.getPermanentStorageDirectory())) {
            try (ObjectInputStream inputStream = new ObjectInputStream(storage.openFileInput("_appVersion", storage.getPermanentStorageDirectory()))) {
                clazz = (Class)inputStream.readObject();
                inputStream.close();
            }
            catch (Exception e) {
                loggingService.logException(e);
            }
        }

        return clazz;
    }

    /**
     * Handler for the bus's own MutatedBusEvent: rewrites the whole bus to _eventBus in permanent
     * storage each time and only logs failures, so a failed save never reaches the publisher.
     */
    @Subscribe
    void serializeEventBus(MutatedBusEvent event) {
        try (ObjectOutputStream outputStream = new ObjectOutputStream(storage.openFileOutput("_eventBus", storage.getPermanentStorageDirectory()))) {
            outputStream.writeObject(eventBus);
            outputStream.close();
        }
        catch (Exception e) {
            loggingService.logException(e);
        }
    }

    private void bindEventBus() {
        // Debug mode is on outside production, which makes the bus scan @Unsubscribe classes too.
        EventBus.setDebug(!Container.obtain(AppConfigurationService.class).isProduction());

        // A saved bus is bound under EventBus.class with its sticky publications and no
        // subscribers; a failed read is logged and leaves the binding unchanged.
        if (storage.fileExistsInDirectory("_eventBus", storage.getPermanentStorageDirectory())) {
            try (ObjectInputStream inputStream = new ObjectInputStream(this.storage.openFileInput("_eventBus", this.storage.getPermanentStorageDirectory()))) {
                Container.bind(EventBus.class, inputStream.readObject());
                inputStream.close();
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }

    /**
     * Decorator over the injected factory: most calls pass straight through, while createRequest
     * adds headers and wraps GET requests so their responses can trigger the update check.
     * messageShownAt is shared by all requests this factory creates.
     */
    private class AppRequestFactory implements RequestFactory {

        private final DeviceInformation deviceInformation;
        private final RequestFactory requestFactory;
        private final AppVersion appVersion;

        /**
         * Starts at the epoch so the first qualifying response can show the dialog.
         */
        private DateTime messageShownAt = new DateTime(0L);

        public AppRequestFactory(RequestFactory requestFactory, DeviceInformation deviceInformation) {
            this.requestFactory = requestFactory;
            this.deviceInformation = deviceInformation;

            try {
                // A failure here aborts the whole AppFacade constructor.
                this.appVersion = getVersion().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public String createUrl(String relativeUrl) {
            return requestFactory.createUrl(relativeUrl);
        }

        @Override
        public void setDefaultTimeout(int defaultTimeout) {
            requestFactory.setDefaultTimeout(defaultTimeout);
        }

        @Override
        public Request createRequest(String url, String method, Class<?> bodyType) {
            Request request = requestFactory.createRequest(url, method, bodyType);

            // X-SDK-Version and X-API-Version both carry the AppVersion's number; X-Version-Number
            // joins the device's version and build, so 2.3.1 and 45 give "2.3.1 (45)".
            request.setHeader("X-Version-Name", getVersion().getSimpleName());
            request.setHeader("X-SDK-Version", appVersion.getVersionNumber());
            request.setHeader("X-API-Version", appVersion.getVersionNumber());
            request.setHeader("X-Version-Number", deviceInformation.getAppVersionNumber() + " (" + deviceInformation.getAppBuildNumber() + ")");
            // The default locale en_GB becomes en-GB.
            request.setHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

            // Only GET requests are wrapped, so only their responses are checked for a newer
            // version.
            if (method.equals("GET")) {
                return new AppRequest(request);
            }

            return request;
        }

        @Override
        public void setHeader(String name, String value) {
            requestFactory.setHeader(name, value);
        }

        @Override
        public String getBaseUrl() {
            return requestFactory.getBaseUrl();
        }

        @Override
        public void setBaseUrl(String baseUrl) {
            requestFactory.setBaseUrl(baseUrl);
        }

        /**
         * Forwards every call to the wrapped request, except that listeners are wrapped so
         * callbacks report this wrapper and completion runs the update check.
         */
        private class AppRequest implements Request {
            private final Request request;

            public AppRequest(Request request) {
                this.request = request;
            }

            @Override
            public void setURL(String url) {
                request.setURL(url);
            }

            @Override
            public void send() {
                request.send();
            }

            // Left-pads every run of digits with zeros so versions compare correctly as strings
            private String normalise(String s) {
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = pattern.matcher(s);
                StringBuffer result = new StringBuffer();

                while (matcher.find()) {
                    // Example: 1.10.2 becomes 00001.00010.00002, so 1.9 sorts below 1.10; digit
                    // runs must be at most five characters long.
                    matcher.appendReplacement(result, "00000".substring(matcher.end() - matcher.start()) + s.substring(matcher.start(), matcher.end()));
                }

                matcher.appendTail(result);

                return result.toString();
            }

            @Override
            public <T> void setListener(RequestListener<T> requestListener) {
                request.setListener(new MyRequestListener<>(requestListener));
            }

            @Override
            public void setIfModifiedSince(long time) {
                request.setIfModifiedSince(time);
            }

            @Override
            public void setTimeout(int timeoutMs) {
                request.setTimeout(timeoutMs);
            }

            @Override
            public int getTimeout() {
                return request.getTimeout();
            }

            @Override
            public void setBody(Object body) {
                request.setBody(body);
            }

            @Override
            public void cancel() {
                request.cancel();
            }

            @Override
            public void setHeader(String name, String value) {
                request.setHeader(name, value);
            }

            @Override
            public String getResponseHeader(String name) {
                return request.getResponseHeader(name);
            }

            private class MyRequestListener<T> implements RequestListener<T> {
                private final RequestListener<T> listener;

                public MyRequestListener(RequestListener<T> listener) {
                    this.listener = listener;
                }

                @Override
                public void requestStarted(Request request) {
                    // Callbacks pass AppRequest.this instead of the inner request, so listeners
                    // see the object they configured.
                    listener.requestStarted(AppRequest.this);
                }

                @Override
                public void requestCompleted(T response, Request request) {
                    // The caller's listener runs first, before the update check.
                    listener.requestCompleted(response, AppRequest.this);

                    // Read from the inner request passed to this callback.
                    String version = request.getResponseHeader("X-Version-Number");

                    // All four must hold: the hook allows it, the server sent a version, more than
                    // eight hours passed since the last dialog, and the normalised server version
                    // sorts after the installed one; server 1.10 against installed 1.9 compares
                    // 00001.00010 with 00001.00009 and shows the dialog.
                    if (canShowAppUpdateDialog() && version != null && messageShownAt.plusHours(8).isBeforeNow() && normalise(version).compareTo(normalise(deviceInformation.getAppVersionNumber())) > 0) {
                        // Set before presenting, so responses within the next eight hours skip the
                        // dialog whether or not this one is acted on.
                        messageShownAt = DateTime.now();

                        LocalisationProvider provider = Container.obtain(LocalisationProvider.class);

                        // The title is localised with the server version passed under the key
                        // version_num.
                        AppFacade.this.listener.get().presentDialog(new DialogPresenter(provider.localise("upgrade_version_dialog_title",
                                "version_num", version),
                                provider.localise("upgrade_version_dialog_message"),
                                Lists.newArrayList(provider.localise("upgrade_version_dialog_button_title"))) {

                            @Override
                            public void actionSelected(int button) {
                                // The single button dismisses the dialog and then asks the
                                // listener to start the update.
                                dismiss();

                                AppFacade.this.listener.get().launchAppUpdateProcess();
                            }
                        });
                    }
                }

                @Override
                public void requestFailed(RequestException error, boolean retryable, Request request) {
                    listener.requestFailed(error, retryable, AppRequest.this);
                }
            }
        }
    }

    /**
     * Subclass hook that can suppress the update dialog; the default always allows it.
     */
    protected boolean canShowAppUpdateDialog() {
        return true;
    }
}
