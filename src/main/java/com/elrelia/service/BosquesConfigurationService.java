/*
 * Configuration for a single-country app set to the es-MX locale and Mexico, built on the shared
 * production flag. Both postcode methods hand the input to PostcodeFormatter with the same
 * five-digit limit, so the full postcode and its outward part come out alike. Postcodes and town
 * are enabled, and location refinement is off.
 */
package com.elrelia.service;

import com.elrelia.utils.PostcodeFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BosquesConfigurationService extends BaseCustomerAppConfigurationService {
    /**
     * Limit given to PostcodeFormatter by both formatPostcode and outwardPostcode.
     */
    private static final int MAX_ZIPCODE_DIGITS = 5;

    public BosquesConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // forDisplay is ignored, so display and entry formatting are identical.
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
        return Collections.singletonList(new Locale("es", "MX"));
    }

    @Override
    public List<String> getSupportedCountryNames() {
        return Collections.singletonList("Mexico");
    }

    @Override
    public String getUrlScheme() {
        // Production builds get the bare scheme, and all others append -staging.
        return isProduction() ? "bosques" : "bosques-staging";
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
        return true;
    }

    @Override
    public String getAppName() {
        return "Tintorería Bosques";
    }

    @Override
    public int getDefaultMerchantId() {
        return 5;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        return "America/Mexico_City";
    }
}
