/*
 * Immutable reference to a place held by an outside provider, pairing the provider kind with that
 * provider's identifier; both are marked non-null.
 */
package com.elrelia.model;

import javax.annotation.Nonnull;

public class Place {
    private final Provider provider;
    private final String providerId;

    public enum Provider {GOOGLE}

    public Place(@Nonnull Provider provider, @Nonnull String providerId) {
        this.provider = provider;
        this.providerId = providerId;
    }

    public Provider getProvider() {
        return provider;
    }

    public String getProviderId() {
        return providerId;
    }
}
