/*
 * Callbacks from a place autocomplete field to its host, covering selection, typing, clearing,
 * lost connection and find-my-location.
 */
package com.elrelia.onboarding.steps.listener;

import com.elrelia.onboarding.steps.model.PlacePrediction;

public interface AutoCompletePlacesListener {

    void placeSelected(PlacePrediction placePrediction);

    void placeFieldIsTyping();

    void placeFieldIsCleared();

    void placesNotConnected();

    void findMyLocationSelected();
}
