// Stand-in for Checkout.com's CardException.
package com.checkout.exceptions;

public class CardException extends Exception {
}
