/*
 * Answers feature-flag queries from a properties file read once from the app assets at
 * construction. A feature counts as supported when its key appears at all, and as active only when
 * its value parses as true.
 */
package com.wellavan.services;

import android.content.res.AssetManager;

import com.wellavan.ioc.Inject;
import com.wellavan.service.FeatureActivationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nonnull;

public class AssetsFeatureActivationService implements FeatureActivationService {
    private final Properties features;

    @Inject
    public AssetsFeatureActivationService(final AssetManager assets, final String propertiesFileName) throws IOException {
        // An IOException from a missing or unreadable file propagates, so the service cannot be
        // built without its properties.
        this(loadAssetsProperties(assets, propertiesFileName));
    }

    public AssetsFeatureActivationService(final Properties features) {
        this.features = features;
    }

    private static Properties loadAssetsProperties(
            final AssetManager assets,
            final String propertiesFileName) throws IOException {

        // try-with-resources closes the asset stream even if loading fails.
        try (final InputStream stream = assets.open(propertiesFileName, AssetManager.ACCESS_BUFFER)) {
            final Properties properties = new Properties();
            properties.load(stream);
            return properties;
        }
    }

    @Override
    public boolean isSupported(@Nonnull final String key) {
        return features.getProperty(key) != null;
    }

    @Override
    public boolean isActive(@Nonnull final String key) {
        // Boolean.parseBoolean is true only for "true" in any letter case; any other value or an
        // absent key gives false.
        return Boolean.parseBoolean(features.getProperty(key));
    }
}
