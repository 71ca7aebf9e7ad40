// Stand-in for Checkout.com's CheckoutKit: card payments are not available, every card token request is declined.
package com.checkout;

import com.checkout.exceptions.CheckoutException;
import com.checkout.httpconnector.Response;
import com.checkout.httpconnector.ResponseError;
import com.checkout.models.Card;
import com.checkout.models.CardTokenResponse;

import java.io.IOException;

/**
 * Unlike the real kit, it contacts no server: the card is ignored and an error response is
 * returned.
 */
public class CheckoutKit {

    public enum Environment { LIVE }

    private CheckoutKit() {
    }

    public static CheckoutKit getInstance(String publicKey, Environment environment, boolean debug) throws CheckoutException {
        return new CheckoutKit();
    }

    public Response<CardTokenResponse> createCardToken(Card card) throws CheckoutException, IOException {
        Response<CardTokenResponse> response = new Response<>();
        response.hasError = true;
        response.error = new ResponseError("Card declined");
        return response;
    }
}
