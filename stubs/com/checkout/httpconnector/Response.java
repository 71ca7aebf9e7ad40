// Stand-in for Checkout.com's Response.
package com.checkout.httpconnector;

public class Response<T> {

    public boolean hasError;
    public ResponseError error;
    public T model;
}
