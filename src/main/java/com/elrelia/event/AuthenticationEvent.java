/*
 * Event pairing an account with a flag saying whether that account was newly created.
 */
package com.elrelia.event;

import com.elrelia.model.Account;

public class AuthenticationEvent {
    private final Account account;
    private final boolean newAccount;

    public AuthenticationEvent(Account account, boolean newAccount) {
        this.account = account;
        this.newAccount = newAccount;
    }

    public boolean isNewAccount() {
        return newAccount;
    }

    /**
     * Read live from the account, not from newAccount, and needs a non-null account.
     */
    public boolean isAuthenticated() {
        return account.isExisting();
    }
}
