/*
 * Configuration for the en-GB, United Kingdom app, whose postcodes are split around a
 * three-character inward code rather than handed to PostcodeFormatter. formatPostcode inserts a
 * space before that code for display, and outwardPostcode strips whitespace and drops it. Both
 * methods rely on the same INWARD_CODE_LENGTH, so changing it moves the split in both places.
 */
package com.elrelia.service;

import com.wellavan.eventbus.Unsubscribe;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Unsubscribe
public class ElreliaConfigurationService extends BaseCustomerAppConfigurationService {
    private static final int INWARD_CODE_LENGTH = 3;

    public ElreliaConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // Throws NullPointerException on null input, unlike outwardPostcode, which maps null to an
        // empty string.
        String trimmed = postcode.trim();
        // Needs at least five characters so that at least two remain before the inward code. For
        // example, AB12CD becomes AB1 2CD, and AB1 2CD stays the same because start is trimmed
        // before the space is added.
        if (forDisplay && trimmed.length() >= INWARD_CODE_LENGTH + 2) {
            String start = trimmed.substring(0, trimmed.length() - INWARD_CODE_LENGTH);
            return start.trim() + " " + trimmed.substring(trimmed.length() - INWARD_CODE_LENGTH);
        }
        // Returns the original untrimmed input when not formatting for display or when the input
        // is too short.
        return postcode;
    }

    @Override
    public int getPostcodeKeyboardType() {
        return 1;
    }

    @Override
    public String outwardPostcode(String postcode) {
        if (postcode == null || postcode.trim().length() == 0) {
            return "";
        }
        postcode = postcode.replaceAll("\\s+", "");
        // Under five characters the whole string is treated as outward, so A12BC gives A1 but A12
        // gives A12.
        if (postcode.length() < INWARD_CODE_LENGTH + 2) {
            return postcode;
        } else {
            return postcode.substring(0, postcode.length() - INWARD_CODE_LENGTH);
        }
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return Collections.singletonList(new Locale("en", "GB"));
    }

    @Override
    public List<String> getSupportedCountryNames() {
        return Collections.singletonList("United Kingdom");
    }

    @Override
    public String getUrlScheme() {
        return isProduction() ? "elrelia" : "elrelia-staging";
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
        return "Elrelia";
    }

    @Override
    public int getDefaultMerchantId() {
        return 3;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        return "Europe/London";
    }
}
