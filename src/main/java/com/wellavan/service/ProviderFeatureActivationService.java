package com.wellavan.service;

import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ConfigurationProvider;

import javax.annotation.Nonnull;

/**
 * Feature flags read from the server configuration. The ConfigurationProvider is obtained on each
 * call, because this service is built before the provider's dependencies are bound.
 */
public class ProviderFeatureActivationService implements FeatureActivationService {

    @Inject
    public ProviderFeatureActivationService() {
    }

    @Override
    public boolean isSupported(@Nonnull final String feature) {
        return Container.obtain(ConfigurationProvider.class).hasConfigSetting(feature);
    }

    @Override
    public boolean isActive(@Nonnull final String feature) {
        return Container.obtain(ConfigurationProvider.class).getBooleanSetting(feature, false);
    }
}
