// Stand-in for Checkout.com's CheckoutException.
package com.checkout.exceptions;

public class CheckoutException extends Exception {
}
