// Stand-in for the Stripe SDK's Stripe: card payments are not available, every token request is declined.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        callback.onError(new Exception("Card declined"));
    }
}
