/*
 * Turns card details into a token with the Stripe SDK. Each tokenize call replaces
 * currentCallback, and a callback reports only while it is still the current one. A newer tokenize
 * or a cancel, which nulls the field, therefore silences earlier requests.
 */
package com.elrelia.services;

import android.content.Context;

import com.wellavan.ioc.Inject;
import com.wellavan.service.CreditCardService;
import com.wellavan.service.CreditCardServiceListener;
import com.wellavan.service.LoggingService;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.wellavan.util.StripeTextUtils;

public class StripeCreditCardService implements CreditCardService {

    private final LoggingService logger;
    private Stripe stripe;
    private CreditCardServiceListener listener;
    private TokenCallback currentCallback;

    @Inject
    public StripeCreditCardService(final Context context, final String publishableKey, final LoggingService loggingService) {
        this.logger = loggingService;
        stripe = new Stripe(context, publishableKey);
    }

    @Override
    public void tokenize(final String nameOnCard, final String cardNumber, final int expiryMonth,
                         final int expiryYear, final String securityCode,
                         final String postalCode, final CreditCardServiceListener listener) {
        // The listener is stored before validation, so a cancel after an invalid call still
        // notifies this listener even though started was never called.
        this.listener = listener;

        // Invalid input returns without calling started, so the caller receives no further
        // callback for this request.
        if(StripeTextUtils.nullIfBlank(cardNumber) == null || expiryMonth == 0 || expiryYear == 0 || StripeTextUtils.nullIfBlank(securityCode) == null) {
            return;
        }
        this.listener.started();
        Card stripeCard = new Card.Builder(cardNumber, expiryMonth, expiryYear, securityCode).addressZip(postalCode).build();

        currentCallback = new TokenCallback() {
            @Override
            public void onError(final Exception error) {
                // Identity check: a callback from an earlier or cancelled request finds a
                // different or null currentCallback and reports nothing.
                if(currentCallback == this) {
                    StripeCreditCardService.this.listener.failed(error.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(final Token token) {
                if(currentCallback == this) {
                    // Reports to the listener field as it is when Stripe answers; because a newer
                    // tokenize also replaces currentCallback, an older request never reaches the
                    // newer listener.
                    StripeCreditCardService.this.listener.completed(token.getId(), token.getCard().getLast4());
                }
            }
        };

        stripe.createToken(stripeCard, currentCallback);
    }

    @Override
    public void cancel() {

        if (listener != null) {
            // Cancelled is sent whenever a listener has ever been set, even if no request is in
            // flight.
            listener.cancelled();
        }
        currentCallback = null;
    }
}
