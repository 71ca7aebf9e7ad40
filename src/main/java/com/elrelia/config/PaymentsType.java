/*
 * Names the supported payment providers and maps configuration text to one of them, with UNKNOWN
 * as the fallback.
 */
package com.elrelia.config;

public enum PaymentsType {
    STRIPE("STRIPE"),
    CHECKOUT("CHECKOUT"),
    BRAINTREE("BRAINTREE"),
    UNKNOWN("");


    private final String text;

    PaymentsType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Null or empty text returns UNKNOWN before the loop. Otherwise the first constant whose text
     * matches ignoring case wins, so "stripe" gives STRIPE.
     */
    public static PaymentsType fromString(String text) {

        if (text == null || text.isEmpty()) {
            return PaymentsType.UNKNOWN;
        }

        PaymentsType[] values = PaymentsType.values();
        for (PaymentsType type : values) {
            if (text.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }

        return PaymentsType.UNKNOWN;
    }

}
