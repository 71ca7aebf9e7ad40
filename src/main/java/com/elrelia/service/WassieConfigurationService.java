/*
 * Configuration offering Dutch locales for the Netherlands, Belgium and Luxembourg, with its own
 * postcode handling instead of PostcodeFormatter's formatting methods. formatPostcode cleans
 * entered postcodes, caps them at six characters and inserts the shared separator after the
 * fourth. outwardPostcode reuses that non-display path, so it returns the whole formatted
 * postcode.
 */
package com.elrelia.service;

import com.elrelia.utils.PostcodeFormatter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WassieConfigurationService extends BaseCustomerAppConfigurationService {
    /**
     * Static and shared by all calls; formatPostcode reads its character, a space, and its index,
     * 4.
     */
    private static final PostcodeFormatter.Separator separator = new PostcodeFormatter.Separator(' ', 4);

    public WassieConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public int getDefaultMerchantId() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // Display requests return the input unchanged, even null, so formatting happens only on
        // entry.
        if (forDisplay) {
            return postcode;
        }
        if (postcode == null) {
            return "";
        }

        // Removes every character that is not an ASCII letter or digit, including spaces and
        // dashes.
        postcode = postcode.replaceAll("[^A-Za-z\\d]", "");
        postcode = postcode.substring(0, Math.min(postcode.length(), 6));
        // The separator is inserted only past four characters. For example, 1234AB becomes 1234
        // AB, and 12345678 is cut to 123456, then becomes 1234 56. 1234 stays as it is.
        if (postcode.length() > separator.getIndex()) {
            postcode = postcode.substring(0, separator.getIndex())
                    + separator.getCharacter()
                    + postcode.substring(separator.getIndex());
        }

        return postcode;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String outwardPostcode(String postcode) {
        // The result keeps the trailing letters, so 1234ab gives 1234 ab.
        return formatPostcode(postcode, false);
    }

    @Override
    public boolean canRefineAddressLocation() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public List<String> getSupportedCountryNames() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean supportsInlineCreditCardEditing() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getAppName() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getUrlScheme() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return Arrays.asList(
                new Locale("nl", "NL"),
                new Locale("nl", "BE"),
                new Locale("nl", "LU"));
    }

    @Override
    public boolean supportsPostcodes() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean supportsTown() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getPostcodeKeyboardType() {
        throw new RuntimeException("Not implemented");
    }
}
