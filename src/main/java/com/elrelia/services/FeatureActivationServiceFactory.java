/*
 * Builds the app's FeatureActivationService as a compound of two sources. One reads flags from the
 * features.properties asset, and the other is the ProviderFeatureActivationService obtained from
 * the IoC container. An IOException while reading the asset is rethrown as a RuntimeException.
 */
package com.elrelia.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.service.CompoundFeatureActivationService;
import com.wellavan.service.FeatureActivationService;
import com.wellavan.service.LoggingService;
import com.wellavan.service.ProviderFeatureActivationService;
import com.wellavan.services.AssetsFeatureActivationService;
import com.wellavan.services.SharedPreferenceFeatureActivationService;

import java.io.IOException;

public final class FeatureActivationServiceFactory {
    private final Context context;
    private final LoggingService loggingService;

    @Inject
    public FeatureActivationServiceFactory(final Context context, final LoggingService loggingService) {
        this.context = context;
        this.loggingService = loggingService;
    }

    public FeatureActivationService createFeatureActivationService() {
        try {
            return new CompoundFeatureActivationService(
                    this.createAssetsImplementation(),
                    Container.obtain(ProviderFeatureActivationService.class)
            );
        } catch(IOException e) {
            // A missing or unreadable asset surfaces as an unchecked exception, so callers need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    @NonNull
    private FeatureActivationService createAssetsImplementation() throws IOException {
        return new AssetsFeatureActivationService(context.getAssets(), "features.properties");
    }

    @NonNull
    private FeatureActivationService createSharedPreferencesImplementation() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("features", Context.MODE_PRIVATE);
        return new SharedPreferenceFeatureActivationService(loggingService, sharedPreferences);
    }
}
