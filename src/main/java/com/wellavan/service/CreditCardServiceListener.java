package com.wellavan.service;

/**
 * Listener for CreditCardService. Should be implemented by anyone who uses CreditCardService.
 */
public interface CreditCardServiceListener {

    /**
     * token and cardType describe the card after a successful tokenize call.
     */
    public void completed(String token, String cardType);

    public void cancelled();

    public void started();

    public void failed(String message);
}
