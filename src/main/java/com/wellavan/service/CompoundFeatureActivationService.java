/*
 * Answers feature queries by asking its delegates in constructor order, and the first delegate
 * that supports a feature decides. isSupported is true when any delegate supports the feature.
 * isActive returns that first supporting delegate's answer, and false when none supports it.
 */
package com.wellavan.service;

import com.wellavan.ioc.Inject;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public final class CompoundFeatureActivationService implements FeatureActivationService {

    private List<FeatureActivationService> delegates;

    @Inject
    public CompoundFeatureActivationService(@Nonnull FeatureActivationService... delegates) {

        // Delegate order matters: an earlier delegate that supports a feature shadows every later
        // one, even if a later delegate would answer differently.
        this.delegates = Arrays.asList(delegates);
    }

    @Override
    public boolean isSupported(@Nonnull String feature) {

        return callFirstSupportingDelegate(feature, delegate -> true, false);
    }

    @Override
    public boolean isActive(@Nonnull String feature) {

        return callFirstSupportingDelegate(feature, delegate -> delegate.isActive(feature), false);
    }

    private boolean callFirstSupportingDelegate(@Nonnull String feature,
                                                Function<FeatureActivationService, Boolean> activationServiceBooleanFunction,
                                                boolean defaultValue) {
        for (FeatureActivationService delegate : delegates) {
            if (delegate.isSupported(feature)) {
                return activationServiceBooleanFunction.invoke(delegate);
            }
        }
        return defaultValue;
    }

    private interface Function<T, R> {

        R invoke(T input);
    }
}
