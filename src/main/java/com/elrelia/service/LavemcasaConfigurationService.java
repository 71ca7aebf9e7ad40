/*
 * Configuration for a pt-BR app with eight-digit postcodes, split by '-' after the fifth digit.
 * formatPostcode gives PostcodeFormatter the eight-digit maximum and that separator.
 * outwardPostcode passes only the five-digit outward length, so both constants must stay in step.
 * Town is off, and postcodes and inline card editing are on.
 */
package com.elrelia.service;

import com.elrelia.utils.PostcodeFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LavemcasaConfigurationService extends BaseCustomerAppConfigurationService {
    private static final int OUTWARD_POSTCODE_LENGTH = 5;

    /**
     * Five outward digits plus three, giving 8.
     */
    private static final int MAX_POSTCODE_DIGITS = OUTWARD_POSTCODE_LENGTH + 3;

    public LavemcasaConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // The Separator is rebuilt on each call with '-' at position 5, and forDisplay is ignored.
        return PostcodeFormatter.formatPostcodeNumbersWithSeparator(
                postcode,
                MAX_POSTCODE_DIGITS,
                new PostcodeFormatter.Separator('-', OUTWARD_POSTCODE_LENGTH));
    }

    @Override
    public int getPostcodeKeyboardType() {
        return 2;
    }

    @Override
    public String outwardPostcode(String postcode) {
        return PostcodeFormatter.formatPostcodeNumbers(postcode, OUTWARD_POSTCODE_LENGTH);
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return Collections.singletonList(new Locale("pt", "BR"));
    }

    @Override
    public List<String> getSupportedCountryNames() {
        // The country name is a fixed Portuguese spelling, not taken from
        // Locale.getDisplayCountry.
        return Collections.singletonList("Brasil");
    }

    @Override
    public String getUrlScheme() {
        return isProduction() ? "lavemcasa" : "lavemcasa-staging";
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
        return "Lavemcasa";
    }

    @Override
    public int getDefaultMerchantId() {
        return 31;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        // A legacy alias name in the IANA time zone database rather than a region/city id.
        return "Brazil/East";
    }
}
