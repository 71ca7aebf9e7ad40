/*
 * Receives a finished payment's product, amount, currency, token, last four digits, card type and
 * a dialog presenter listener, or the failure's message.
 */
package com.wellavan.service;

import com.wellavan.presenter.dialog.ActivityDialogPresenterListener;

/**
 * Listener for payment completion
 */

public interface NativePaymentDialogListener {
    public void paymentCompleted( String product,
                                  String amount,
                                  String currency,
                                  String token,
                                  String lastFour,
                                  String cardType,
                                  ActivityDialogPresenterListener listener);

    public void paymentFailed( String error );
}
