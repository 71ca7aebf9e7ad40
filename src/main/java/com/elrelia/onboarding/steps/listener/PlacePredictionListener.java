/*
 * Receives the outcome of a place lookup: a non-null prediction on success, or a failure or
 * no-connection signal.
 */
package com.elrelia.onboarding.steps.listener;

import android.support.annotation.NonNull;

import com.elrelia.onboarding.steps.model.PlacePrediction;

public interface PlacePredictionListener {

    void onSuccess(@NonNull PlacePrediction location);
    void onFailed();
    void onNotConnected();
}
