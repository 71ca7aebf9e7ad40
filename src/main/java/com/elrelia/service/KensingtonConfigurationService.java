/*
 * Configuration for a US app whose postcodes have up to nine digits, with a '-' separator after
 * the fifth. formatPostcode hands PostcodeFormatter the nine-digit maximum plus that separator.
 * outwardPostcode passes only the five-digit outward length. MAX_ZIPCODE_DIGITS is derived from
 * OUTWARD_ZIPCODE_LENGTH, which keeps the two calls in step.
 */
package com.elrelia.service;

import com.elrelia.utils.PostcodeFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class KensingtonConfigurationService extends BaseCustomerAppConfigurationService {
    private static final int OUTWARD_ZIPCODE_LENGTH = 5;

    /**
     * Five outward digits plus four more, giving 9.
     */
    private static final int MAX_ZIPCODE_DIGITS = OUTWARD_ZIPCODE_LENGTH + 4;

    public KensingtonConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // A new Separator with '-' at position 5 is built on each call, and forDisplay is ignored.
        return PostcodeFormatter.formatPostcodeNumbersWithSeparator(
                postcode,
                MAX_ZIPCODE_DIGITS,
                new PostcodeFormatter.Separator('-', OUTWARD_ZIPCODE_LENGTH));
    }

    @Override
    public int getPostcodeKeyboardType() {
        return 2;
    }

    @Override
    public String outwardPostcode(String postcode) {
        return PostcodeFormatter.formatPostcodeNumbers(postcode, OUTWARD_ZIPCODE_LENGTH);
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return Collections.singletonList(Locale.US);
    }

    @Override
    public List<String> getSupportedCountryNames() {
        // The result depends on the JVM default display locale, so the name can differ with the
        // device language, unlike the fixed strings of the other configurations.
        return Collections.singletonList(Locale.US.getDisplayCountry());
    }

    @Override
    public String getUrlScheme() {
        return isProduction() ? "kensington" : "kensington-staging";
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
        return "Kensington";
    }

    @Override
    public int getDefaultMerchantId() {
        return 3;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        return "America/Phoenix";
    }
}
