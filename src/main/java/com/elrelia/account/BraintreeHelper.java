package com.elrelia.account;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.elrelia.presenter.item.AddPaymentMethodListener;

/**
 * Stands in for the Braintree drop-in payment flow, which is not part of this build: adding a
 * payment method always comes back cancelled, so no payment method is ever added.
 */
public final class BraintreeHelper {
    private static final int REQUEST_CODE = 0xB7;

    private BraintreeHelper() {}

    /**
     * The result reaches the fragment's onActivityResult straight away, as cancelled.
     */
    public static void presentAddPaymentMethod(Fragment fragment, String clientToken) {
        fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
    }

    public static boolean isBraintreeCallback(int requestCode) {
        return requestCode == REQUEST_CODE;
    }

    public static void handleCallback(int resultCode, AddPaymentMethodListener listener, Intent data) {
        if (listener != null) {
            listener.cancelled();
        }
    }
}
