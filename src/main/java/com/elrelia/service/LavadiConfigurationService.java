/*
 * Configuration for an it-IT, Italy app with five-digit postcodes, passed through
 * PostcodeFormatter by both formatPostcode and outwardPostcode. It is the only configuration here
 * that disables inline credit card editing. Postcodes and town are both enabled, and location
 * refinement is off.
 */
package com.elrelia.service;

import com.elrelia.utils.PostcodeFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LavadiConfigurationService extends BaseCustomerAppConfigurationService {
    private static final int MAX_ZIPCODE_DIGITS = 5;

    /**
     * Takes the production flag under the name production, and the flag is stored only in the base
     * class.
     */
    public LavadiConfigurationService(boolean production) {
        super(production);
    }

    @Override
    public String getUrlScheme() {
        return isProduction() ? "lavadi" : "lavadi-staging";
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return Collections.singletonList(new Locale("it", "IT"));
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // Makes the same call as outwardPostcode, so the display and outward forms match, and
        // forDisplay is unused.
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
    public List<String> getSupportedCountryNames() {
        return Collections.singletonList("Italy");
    }

    @Override
    public boolean canRefineAddressLocation() {
        return false;
    }

    @Override
    public boolean supportsInlineCreditCardEditing() {
        return false;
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
        return "Lavadi";
    }

    @Override
    public int getDefaultMerchantId() {
        return 3;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        // Zone id matching the single Italian locale.
        return "Europe/Rome";
    }
}
