/*
 * Configuration for an en-AE, United Arab Emirates app without postcodes. supportsPostcodes is
 * false, and both postcode methods return their input untouched, null included. It is the only
 * configuration here that allows refining the address location, and it keeps town support on.
 */
package com.elrelia.service;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LaundrymanConfigurationService extends BaseCustomerAppConfigurationService {
    public LaundrymanConfigurationService(boolean isProduction) {
        super(isProduction);
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return Collections.singletonList(new Locale("en", "AE"));
    }

    @Override
    public List<String> getSupportedCountryNames() {
        return Collections.singletonList("United Arab Emirates");
    }

    @Override
    public String getUrlScheme() {
        return isProduction() ? "laundryman" : "laundryman-staging";
    }

    @Override
    public boolean canRefineAddressLocation() {
        return true;
    }

    @Override
    public String formatPostcode(String postcode, boolean forDisplay) {
        // Makes no PostcodeFormatter call and does no trimming, and forDisplay is ignored.
        return postcode;
    }

    @Override
    public String getAppName() {
        return "LaundryMan";
    }

    @Override
    public int getDefaultMerchantId() {
        return 3;
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        return "Asia/Dubai";
    }

    @Override
    public int getPostcodeKeyboardType() {
        // Returns 1, the same value as the Elrelia configuration, while the
        // PostcodeFormatter-based configurations return 2.
        return 1;
    }

    @Override
    public String outwardPostcode(String postcode) {
        // Identity, like formatPostcode, so a null input comes back as null.
        return postcode;
    }

    @Override
    public boolean supportsInlineCreditCardEditing() {
        return true;
    }

    @Override
    public boolean supportsPostcodes() {
        return false;
    }

    @Override
    public boolean supportsTown() {
        return true;
    }
}
