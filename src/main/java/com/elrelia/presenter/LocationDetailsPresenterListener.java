/*
 * Callbacks the refine-location screen implements to close and show alerts.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.dialog.Alert;

public interface LocationDetailsPresenterListener {
    void dismiss();
    void presentAlert(Alert alert);
}
