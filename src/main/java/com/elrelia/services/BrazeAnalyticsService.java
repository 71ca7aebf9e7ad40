/*
 * Sends analytics to Braze through the Appboy SDK. The constructor registers lifecycle callbacks,
 * configures Appboy from ConfigurationLoader and then aligns the Braze user with the stored
 * account id. Screens are logged as plain custom events. Property maps are turned into string
 * properties, with Map and List values serialized as JSON. Session start and end do nothing, and
 * event durations are ignored.
 */
package com.elrelia.services;

import android.app.Application;
import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import com.appboy.Appboy;
import com.appboy.AppboyLifecycleCallbackListener;
import com.appboy.AppboyUser;
import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;
import com.google.gson.Gson;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.PersistentStorage;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.config.ConfigurationLoader;

import java.util.List;
import java.util.Map;

public class BrazeAnalyticsService implements AnalyticsService {

    private Appboy brazeInstance;

    @Inject
    public BrazeAnalyticsService(final Application application) {
        application.registerActivityLifecycleCallbacks(
                new AppboyLifecycleCallbackListener());
        // init must come before updateBrazeUserIfIncorrect, because that method reads
        // brazeInstance, which only init assigns.
        init(application);
        updateBrazeUserIfIncorrect();
    }

    private void init(final Context context) {
        ConfigurationLoader configurationLoader = new ConfigurationLoader();
        String apiKey = configurationLoader.getBrazeApiKey();
        String customEndpoint = configurationLoader.getBrazeCustomUrl();

        if(!validConfig(apiKey, customEndpoint)){
            // Construction fails with IllegalStateException when either the API key or the
            // endpoint is null or empty, so no instance exists without a Braze configuration.
            throw new IllegalStateException("Braze API Key and custom URL endpoint must not be null or empty");
        }

        AppboyConfig config = new AppboyConfig.Builder().setApiKey(apiKey).setCustomEndpoint(customEndpoint).build();
        Appboy.configure(context, config);
        brazeInstance = Appboy.getInstance(context);
    }

    @Override
    public void endSession() {

    }

    @Override
    public void startSession() {

    }

    @Override
    public void tagScreen(String screenName) {
        tagEvent(screenName);
    }

    @Override
    public void tagEvent(String eventName) {
        brazeInstance.logCustomEvent(eventName);
    }

    @Override
    public void tagEvent(String eventName, Map<String, Object> eventProperties) {
        // A duration of 0 is passed, and the three-argument overload does not use it.
        tagEvent(eventName, eventProperties, 0);
    }

    @Override
    public void tagEvent(String eventName, Map<String, Object> eventProperties, long durationMilliseconds) {
        AppboyProperties properties = new AppboyProperties();
        for(Map.Entry<String, Object> entry : eventProperties.entrySet()){
            // Values become strings; for example 3 becomes "3", while a List of 1 and 2 is written
            // by Gson as "[1,2]" and a Map as a JSON object.
            String value = entry.getValue().toString();
            if(entry.getValue() instanceof Map || entry.getValue() instanceof List) {
                value = new Gson().toJson(entry.getValue());
            }
            properties.addProperty(entry.getKey(), value);
        }
        brazeInstance.logCustomEvent(eventName, properties);
    }

    @Override
    public void setCustomerId(String customerId) {
        brazeInstance.changeUser(customerId);
    }

    public static boolean validConfig(String apiKey, String endpoint) {
        // Both values must be non-empty; one missing value is enough to return false.
        if(TextUtils.isNotEmpty(apiKey) && TextUtils.isNotEmpty(endpoint)){
            return true;
        }
        return false;
    }

    /**
     * Braze user id logic. This method is called on initializing the analytics service.
     * It will look in shared prefs for the account ID and if there is an account_id set, it will compare that
     * to the account_id the current braze user has. If they do not match, then we will update the account_id
     * on Braze using {@link Appboy#changeUser(String)}
     */
    private void updateBrazeUserIfIncorrect() {
        final PersistentStorage persistentStorage = Container.obtain(PersistentStorage.class);
        // A stored 0 means no account and maps to a null user id below.
        final long accountId = persistentStorage.getLongPreference("account_id", 0);
        final AppboyUser currentUser = brazeInstance.getCurrentUser();

        String accountIdString = null;
        if(accountId != 0) {
            accountIdString = String.valueOf(accountId);
        }
        // Example: a stored id of 42 with a Braze user of "42" makes no call. A stored 0 with no
        // Braze user makes no call. A stored 0 with a Braze user of "42" calls changeUser(null).
        if (!ObjectsCompat.equals(accountIdString, currentUser != null ? currentUser.getUserId() : null)) {
            brazeInstance.changeUser(accountIdString);
        }

    }
}
