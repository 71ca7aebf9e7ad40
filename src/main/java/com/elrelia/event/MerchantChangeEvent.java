/*
 * Immutable event holding the merchant after a change and the merchant before it.
 */
package com.elrelia.event;

import com.elrelia.model.Merchant;

public class MerchantChangeEvent {
    private final Merchant newMerchant;
    private final Merchant oldMerchant;

    /**
     * Argument order is new, then old; swapping them silently inverts the change.
     */
    public MerchantChangeEvent(Merchant newMerchant, Merchant oldMerchant) {
        this.newMerchant = newMerchant;
        this.oldMerchant = oldMerchant;
    }

    public Merchant getNewMerchant() {
        return newMerchant;
    }

    public Merchant getOldMerchant() {
        return oldMerchant;
    }
}
