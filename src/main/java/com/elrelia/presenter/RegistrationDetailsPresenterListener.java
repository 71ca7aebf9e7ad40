/*
 * View callbacks for registration: extends the shared details listener, re-declares presentDialog
 * for activity dialogs, and adds dismiss plus opening the add-payment-method flow.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.DetailsPresenterListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.elrelia.presenter.item.AddPaymentMethodListener;

public interface RegistrationDetailsPresenterListener extends DetailsPresenterListener {
    @Override
    void presentDialog(final ActivityDialogPresenter dialog);

    void dismiss();

    void presentAddPaymentMethod(final AddPaymentMethodListener listener);
}
