package com.wellavan.service;

/**
 * Tokenizes data from a credit card to be used in target of purchase.
 */
public interface CreditCardService {

    /**
     * Tokenizes a card for the target platform.
     */
    public void tokenize(String cardNumber, String cvc, int expMonth, int expYear, String postcode, String cardholderName, CreditCardServiceListener listener);

    /**
     * Cancels a tokenize operation.
     */
    public void cancel();
}
