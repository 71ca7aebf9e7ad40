/*
 * Serves app configuration as a Properties table fetched from the appconfig endpoint for the
 * device's country, refreshed lazily with an hour's maximum age and stored in Properties text
 * form. When nothing is held for that country, the constructor builds a helper instance without a
 * request factory, points it at the first supported locale's country, adopts its content and
 * reloads. Every getter reads through getContent, so any read of stale content can start a
 * request; one-argument getters log a missing key, default-taking ones return the default quietly.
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
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.joda.time.Duration;

/**
 * A Provider which fetches "appconfig" data from the server
 * Content is of type Properties
 */
@Unsubscribe
public class ConfigurationProvider extends ObjectProvider<Properties> {

    private final Locale locale;

    @Inject
    protected ConfigurationProvider(RequestFactory requestFactory, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, LoggingService loggingService, EventBus eventBus) {
        super("/appconfig?country=" + Locale.getDefault().getCountry(), Properties.class, MAX_AGE_HOUR, true, new Properties(), persistentStorage, runLoopScheduler, eventBus, requestFactory);
        // The helper gets a null request factory, so its own constructor skips this branch and the
        // fallback cannot recurse.
        if (getContent().isEmpty() && requestFactory != null) {
            // Country might not be configured yet
            locale = Container.<AppConfigurationService>obtain(AppConfigurationService.class).getSupportedLocales().get(0);
            // Use the first country from the supported countries
            ConfigurationProvider provider = new ConfigurationProvider(null, persistentStorage, runLoopScheduler, loggingService, eventBus);
            provider.setUri("/appconfig?country=" + locale.getCountry());
            setContent(provider.getContent());
            reload(true);
        }
        else {
            // getLocale reports the device default here; in the fallback branch it reports the
            // first supported locale, which only the helper's URI uses.
            locale = Locale.getDefault();
        }
    }

    /**
     * Return a time-zone-specific configuration setting, falling back to the non-specific key if not found.
     */
    public String getLocalisedConfigSetting(String key, String defaultValue) {
        // Example: key "support_url" under time zone "America/New_York" is looked up as
        // "support_url_america_new_york"; a miss falls back through the non-logging overload, so
        // no warning is written.
        String value = getContent().getProperty(key + "_" + TimeZone.getDefault().getID().toLowerCase(Locale.ROOT).replace("/", "_"));
        return value == null ? getStringSetting(key, defaultValue) : value;
    }

    /**
     * The locale for which settings are fetched.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns null after logging when the key is absent; the getters without defaults hand that
     * null to their parsers.
     */
    public String getStringSetting(String key) {
        String s = getContent().getProperty(key);
        if (s == null) {
            loggingService.log("WARNING", "Configuration value not found for key " + key);
        }
        return s;
    }

    public boolean getBooleanSetting(String key) {
        return getBooleanSetting(key, false);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        // Presence is tested through the non-logging overload so a missing key yields the default
        // quietly; parseBoolean is true only for "true" in any letter case, so "yes" or "1" read
        // as false.
        return getStringSetting(key, null) != null ? Boolean.parseBoolean(getStringSetting(key)) : defaultValue;
    }

    public double getDoubleSetting(String key) {
        // A missing key is logged, then Double.parseDouble receives null and throws
        // NullPointerException; malformed text throws NumberFormatException.
        return Double.parseDouble((getStringSetting(key)));
    }

    public double getDoubleSetting(String key, double defaultValue) {
        String value = getStringSetting(key, null);
        return value != null ? Double.parseDouble(value) : defaultValue;
    }

    public BigDecimal getBigDecimalSetting(String key) {
        // Decimal text such as "19.99" keeps its exact digits and scale, unlike the double
        // getters.
        return new BigDecimal(getStringSetting(key));
    }

    public BigDecimal getBigDecimalSetting(String key, BigDecimal defaultValue) {
        String value = getStringSetting(key, null);
        return value != null ? new BigDecimal(value) : defaultValue;
    }

    public Duration getDurationSetting(String key) {
        // Parses text in the form Joda's Duration.toString writes, such as "PT30S".
        return Duration.parse(getStringSetting(key));
    }

    public Duration getDurationSetting(String key, Duration defaultValue) {
        String value = getStringSetting(key, null);
        return value != null ? Duration.parse(value) : defaultValue;
    }

    public String getStringSetting(String key, String defaultValue) {
        return getContent().getProperty(key, defaultValue);
    }

    public boolean hasConfigSetting(String key) {
        return getContent().containsKey(key);
    }

    @Override
    Properties deserialize(InputStream inputStream) throws IOException {
        // The same Properties text format is written by serialize, so stored content round-trips
        // through load and store.
        Properties properties = new Properties();
        properties.load(inputStream);
        return properties;
    }

    @Override
    void serialize(Properties object, OutputStream outputStream) throws IOException {
        object.store(outputStream, null);
    }

    public Integer getIntegerSetting(String key, Integer defaultValue) {
        String value = getStringSetting(key, null);
        // A missing key yields the default, which may itself be null; non-numeric text throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
