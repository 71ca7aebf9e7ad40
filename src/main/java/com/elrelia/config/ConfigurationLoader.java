/*
 * Exposes app configuration in three ways. String settings come from passing encoded literals
 * through one ConfigurationDecoder. List settings decode each entry of a BuildConfig list, and the
 * payments type parses a decoded string into PaymentsType. The feature flags and the default
 * merchant id are fixed constants.
 */
package com.elrelia.config;

import com.elrelia.BuildConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConfigurationLoader {

    /**
     * The decoder has no fields, so every getter can share this one instance without affecting
     * each other.
     */
    private final ConfigurationDecoder decoder = new ConfigurationDecoder();


    public String getAppName() {
        return decoder.decode("");
    }

    public String getPaymentsProviderKey() {
        return decoder.decode("");
    }

    public String getRequestUrl() {
        return decoder.decode("");
    }

    public String getZopimKey() {
        return decoder.decode("");
    }

    public String getFacebookAppId() {
        return decoder.decode("");
    }

    public String getParseId() {
        return decoder.decode("");
    }

    public String getParseKey() {
        return decoder.decode("");
    }

    public String getParseUrl() {
        return decoder.decode("");
    }

    public String getThumborUrl() {
        return decoder.decode("");
    }

    public String getThumborKey() {
        return decoder.decode("");
    }

    public PaymentsType getPaymentsType() {
        // Decoded text that matches no constant, ignoring case, yields PaymentsType.UNKNOWN rather
        // than an error.
        String value = decoder.decode("");
        return PaymentsType.fromString(value);
    }

    public String getFacebookObjectID() {
        return decoder.decode("");
    }

    public String getBrazeApiKey() {
        return decoder.decode("");
    }

    public String getBrazeCustomUrl() {
        return decoder.decode("");
    }

    public String getDefaultMerchantTimeZone() {
        return decoder.decode("");
    }

    public String getPostcodeKeyboardType() {
        return decoder.decode("");
    }

    public List<String> getSupportedCountryNames() {
        return getDecodedList(BuildConfig.SUPPORTED_COUNTRY_NAMES, decoder);
    }

    public List<Locale> getSupportedLocales() {

        List<String> languageTags = getDecodedList(BuildConfig.SUPPORTED_LOCALES, decoder);

        List<Locale> locales = new ArrayList<>();
        for (String languageTag: languageTags) {
            // Each decoded tag needs a hyphen: "en-GB" gives language "en" and country "GB". A tag
            // without one makes parts[1] throw ArrayIndexOutOfBoundsException, and any part after
            // the second is dropped.
            String[] parts = languageTag.split("-");
            locales.add(new Locale(parts[0], parts[1]));
        }

        return locales;
    }



    /**
     * Decodes each entry in order into a new list and leaves the BuildConfig list untouched; an
     * empty input gives an empty list.
     */
    private static List<String> getDecodedList(List<String> list, ConfigurationDecoder decoder) {
        List<String> decodedList = new ArrayList<>();
        for (String value : list) {
            decodedList.add(decoder.decode(value));
        }
        return decodedList;
    }

    /**
     * This and the flags below return fixed values and never consult decoded settings.
     */
    public boolean isMapZoomable() {
        return true;
    }

    public boolean isOnboardingPostcodeOnly() {
        return true;
    }

    public boolean canRefineAddressLocation() {
        return false;
    }

    public boolean supportsInlineCreditCardEditing() {
        return true;
    }

    public boolean supportsPostcodes() {
        return true;
    }

    public boolean supportsTown() {
        return false;
    }

    public int getDefaultMerchantId() {
        return 29;
    }

    public boolean isLicensee() {
        return true;
    }

    public boolean isSslEnabled() {
        return false;
    }
}
