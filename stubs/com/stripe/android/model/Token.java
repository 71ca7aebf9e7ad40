// Stand-in for the Stripe SDK's Token: never created, as every token request is declined.
package com.stripe.android.model;

public final class Token {

    private String id;
    private Card card;

    private Token() {
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
