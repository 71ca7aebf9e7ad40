/*
 * Adds to AppConfigurationService the per-app queries for postcode formatting and its outward
 * part, supported country names, address refinement, inline card editing, and the default merchant
 * id and time zone.
 */
package com.elrelia.service;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.service.AppConfigurationService;

import java.util.List;

@Unsubscribe
public interface CustomerAppConfigurationService extends AppConfigurationService {
    String formatPostcode(String postcode, boolean forDisplay);

    List<String> getSupportedCountryNames();

    String outwardPostcode(String postcode);

    boolean canRefineAddressLocation();

    boolean supportsInlineCreditCardEditing();

    int getDefaultMerchantId();

    String getDefaultMerchantTimeZone();
}
