// Stand-in for Checkout.com's CardTokenResponse: never created, as every card token request is declined.
package com.checkout.models;

public final class CardTokenResponse {

    private String cardToken;
    private CardToken card;

    private CardTokenResponse() {
    }

    public String getCardToken() {
        return cardToken;
    }

    public CardToken getCard() {
        return card;
    }
}
