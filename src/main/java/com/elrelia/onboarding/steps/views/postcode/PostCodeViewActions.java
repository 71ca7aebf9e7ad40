/*
 * Callbacks a postcode entry view uses to report manual entry, typing and location requests, and
 * to format typed text.
 */
package com.elrelia.onboarding.steps.views.postcode;

public interface PostCodeViewActions {
    void manualPostCodeUpdate(String postcode);

    void requestMyPostcode();

    void postcodeBeingEntered(String postcode);

    String formatPostcode(String text);
}
