// Stand-in for Checkout.com's CustDetails.
package com.checkout.models;

public class CustDetails {

    private final String addressLine1;
    private final String addressLine2;
    private final String postcode;
    private final String country;
    private final String city;
    private final String state;
    private final String phoneCountryCode;
    private final String phoneNumber;

    public CustDetails(String addressLine1, String addressLine2, String postcode, String country, String city,
                       String state, String phoneCountryCode, String phoneNumber) {
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.postcode = postcode;
        this.country = country;
        this.city = city;
        this.state = state;
        this.phoneCountryCode = phoneCountryCode;
        this.phoneNumber = phoneNumber;
    }
}
