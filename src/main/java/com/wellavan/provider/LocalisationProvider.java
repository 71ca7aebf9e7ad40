/*
 * Serves localised strings as a Properties table fetched for the device's locale, refreshed lazily
 * with an hour's maximum age and stored in Properties text form. When nothing is held, a helper
 * instance without a request factory reads whatever exists for the first supported locale, and its
 * strings are adopted only if non-empty. localise fills bracketed placeholders from name and value
 * argument pairs.
 */
package com.wellavan.provider;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * A Provider of localisation data.
 * The locale of the device is used to obtain the relevant data from the server.
 */

@Unsubscribe
public class LocalisationProvider extends ObjectProvider<Properties> {

    @Inject
    public LocalisationProvider(PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, RequestFactory requestFactory, LoggingService loggingService, EventBus eventBus) {
        // Locale.toString joins language and country with an underscore, for example en_GB.
        super("/localisation?language=" + Locale.getDefault().toString(), Properties.class, MAX_AGE_HOUR, true, new Properties(), persistentStorage, runLoopScheduler, eventBus, requestFactory);
        if (getContent().isEmpty() && requestFactory != null) {
            // Language might not be configured yet, fall back to the first supported locale
            LocalisationProvider provider = new LocalisationProvider(persistentStorage, runLoopScheduler, null, loggingService, eventBus);
            // The helper's null factory keeps its constructor out of this branch; unlike
            // ConfigurationProvider, this instance keeps its own URI and does not reload.
            provider.setUri("/localisation?language=" + Container.<AppConfigurationService>obtain(AppConfigurationService.class).getSupportedLocales().get(0));
            // Only stored strings replace the pending request; an empty fallback would cancel it.
            if (!provider.getContent().isEmpty()) {
                setContent(provider.getContent());
            }
        }
    }

    public String localise(String key, Object... args) {
        String value = getContent().getProperty(key);
        if (value == null) {
            loggingService.log("WARNING", Locale.getDefault() + " localisation missing for key " + key);
            // Args are read as name and value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException; a missing "basket_title" with args "count", 3
            // returns "basket_title count = 3".
            for (int i = 0; i < args.length; i += 2) {
                key += " " + args[i] + " = " + args[i + 1];
            }
            return key;
        }
        for (int i = 0; i < args.length; i += 2) {
            // Example: "Items: [count]" with args "count", 3 becomes "Items: 3"; a null value
            // argument throws NullPointerException here.
            value = value.replace("[" + args[i] + "]", args[i + 1].toString());
        }
        return value;
    }

    @Override
    Properties deserialize(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(inputStream);
        return properties;
    }

    @Override
    void serialize(Properties object, OutputStream outputStream) throws IOException {
        object.store(outputStream, null);
    }
}
