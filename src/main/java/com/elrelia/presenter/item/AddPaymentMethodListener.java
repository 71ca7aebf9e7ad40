/*
 * Callbacks for the three outcomes of adding a payment method: completed, cancelled or failed.
 */
package com.elrelia.presenter.item;

import com.elrelia.model.Account;

public interface AddPaymentMethodListener {

    void completed(String stripeCustomerCode, String shortFormName, Account.PaymentMethod paymentMethod);

    void cancelled();

    void failed(String reason);

}
