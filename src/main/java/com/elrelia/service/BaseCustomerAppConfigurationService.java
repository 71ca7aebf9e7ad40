/*
 * Stores the production flag each customer app configuration is built with and answers
 * isProduction from it, leaving every other setting to subclasses.
 */
package com.elrelia.service;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public abstract class BaseCustomerAppConfigurationService implements CustomerAppConfigurationService {
    private final boolean isProduction;

    public BaseCustomerAppConfigurationService(boolean isProduction) {
        this.isProduction = isProduction;
    }

    @Override
    public boolean isProduction() {
        return isProduction;
    }
}
