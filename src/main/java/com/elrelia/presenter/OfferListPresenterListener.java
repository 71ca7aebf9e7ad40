/*
 * Adds share alerts and referral details to product-list listener callbacks.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.dialog.Alert;

public interface OfferListPresenterListener extends ProductListPresenterListener {
    void presentAlert(Alert alert);

    void presentReferralDetails();
}
