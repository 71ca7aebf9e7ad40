// Stand-in for Checkout.com's CardToken: never created, as every card token request is declined.
package com.checkout.models;

public final class CardToken {

    private String last4;

    private CardToken() {
    }

    public String getLast4() {
        return last4;
    }
}
