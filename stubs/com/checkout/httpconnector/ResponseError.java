// Stand-in for Checkout.com's response error.
package com.checkout.httpconnector;

public class ResponseError {

    public String message;

    public ResponseError(String message) {
        this.message = message;
    }
}
