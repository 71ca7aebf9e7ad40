package com.wellavan.service;

import javax.annotation.Nonnull;

/**
 * Interface for services determining the activation state of individual features
 */
public interface FeatureActivationService {

    /**
     * Indicates whether a given feature is supported and/or known by this feature activation service.
     *
     * @param feature the feature
     * @return {@code true} if this service knows whether the given feature is active; {@code false} if it does not.
     */
    boolean isSupported(@Nonnull String feature);

    /**
     * Indicates whether a given feature is currently active.
     * <p>
     * If a client needs to differentiate between all possible states of a feature (active, inactive or unknown) it
     * needs to cross-reference {@link FeatureActivationService#isSupported(String)} with {@code FeatureActivationService#isActive(String)}
     * <p>
     * This method should be assumed to return {@code false} if the feature state is unknown.
     *
     * @param feature the feature
     * @return {@code true} is the feature is active; {@code false} otherwise
     */
    boolean isActive(@Nonnull String feature);
}
