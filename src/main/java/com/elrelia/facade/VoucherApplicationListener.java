/*
 * One-method callback, voucherApplied, taking no arguments and returning nothing.
 */
package com.elrelia.facade;

public interface VoucherApplicationListener {
    void voucherApplied();
}
