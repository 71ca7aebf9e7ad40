// Stand-in for Checkout.com's Card.
package com.checkout.models;

import com.checkout.exceptions.CardException;

public class Card {

    private final String number;
    private final String name;
    private final String expMonth;
    private final String expYear;
    private final String cvv;
    private final CustDetails billingDetails;

    /**
     * Validates nothing and never throws CardException, unlike the real Card.
     */
    public Card(String number, String name, String expMonth, String expYear, String cvv, CustDetails billingDetails) throws CardException {
        this.number = number;
        this.name = name;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvv = cvv;
        this.billingDetails = billingDetails;
    }
}
