/*
 * Callbacks the rating dialog calls to open the app review and to show referral details.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.dialog.ActivityDialogPresenterListener;

public interface RateOrderDialogPresenterListener extends ActivityDialogPresenterListener {
    void openAppReview();
    void presentReferralDetails();
}
