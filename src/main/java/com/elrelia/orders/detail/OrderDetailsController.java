/*
 * Callbacks for detail changes, validity changes and showing referral details.
 */
package com.elrelia.orders.detail;

public interface OrderDetailsController {
    void detailsChange( boolean changed );

    void validityChange( boolean valid );

    void presentReferralDetails();
}
