/*
 * Configuration for an app covering Australia and New Zealand, with one four-digit postcode limit
 * for both countries. formatPostcode and outwardPostcode make the identical PostcodeFormatter
 * call, so a formatted postcode and its outward part are the same string. Town is disabled, while
 * postcodes are on.
 */
package com.elrelia.service;

import com.elrelia.utils.PostcodeFormatter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LaundroConfigurationService extends BaseCustomerAppConfigurationService {
    private static final int MAX_ZIPCODE_DIGITS = 4;

    public LaundroConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // forDisplay is unused, so the display and entry forms match.
        return PostcodeFormatter.formatPostcodeNumbers(postcode, MAX_ZIPCODE_DIGITS);
    }

    @Override
    public int getPostcodeKeyboardType() {
        return 2;
    }

    @Override
    public String outwardPostcode(String postcode) {
        return PostcodeFormatter.formatPostcodeNumbers(postcode, MAX_ZIPCODE_DIGITS);
    }

    @Override
    public List<Locale> getSupportedLocales() {
        // The order matches getSupportedCountryNames: en-AU goes with Australia, and en-NZ with
        // New Zealand.
        return Arrays.asList(
                new Locale("en", "AU"),
                new Locale("en", "NZ"));
    }

    @Override
    public List<String> getSupportedCountryNames() {
        return Arrays.asList("Australia", "New Zealand");
    }

    @Override
    public String getUrlScheme() {
        return isProduction() ? "laundromap" : "laundromap-staging";
    }

    @Override
    public boolean canRefineAddressLocation() {
        return false;
    }

    @Override
    public boolean supportsInlineCreditCardEditing() {
        return true;
    }

    @Override
    public boolean supportsPostcodes() {
        return true;
    }

    @Override
    public boolean supportsTown() {
        return false;
    }

    @Override
    public String getAppName() {
        return "Laundro";
    }

    @Override
    public int getDefaultMerchantId() {
        return 29;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        // Only one zone is returned, although two countries are supported.
        return "Australia/Perth";
    }
}
