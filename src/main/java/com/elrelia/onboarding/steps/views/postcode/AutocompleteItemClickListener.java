/*
 * Handles a tap on an autocomplete suggestion. It reads the tapped prediction from the layout's
 * adapter and asks the geo data client for the full place by its id. On success it copies the
 * country code and coordinates onto that prediction, writes its text into the field, passes it to
 * the layout's places listener and closes the popup. A failed lookup changes nothing.
 */
package com.elrelia.onboarding.steps.views.postcode;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.location.places.Place;
import com.elrelia.onboarding.steps.model.PlacePrediction;

class AutocompleteItemClickListener implements AdapterView.OnItemClickListener {
    final RegionalPostCodeLayout layout;

    AutocompleteItemClickListener(RegionalPostCodeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView,
                            View view,
                            int position,
                            long id) {
        final PlacePrediction item = layout.mPlaceArrayAdapter.getItem(position);
        if (item != null) {
            // The completion callback runs later, so it keeps this reference and reaches the
            // layout through it instead of through any captured view state.
            final AutocompleteItemClickListener self = AutocompleteItemClickListener.this;
            layout.mGeoDataClient.getPlaceById(item.getPlaceId())
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) return;
                        Place place = task.getResult().get(0);

                        item.setCountryCode(place.getLocale().getCountry());
                        item.setLatitude(place.getLatLng().latitude);
                        item.setLongitude(place.getLatLng().longitude);
                        // The place buffer is released only after every needed value has been
                        // copied onto the prediction, so place must not be read past this point.
                        task.getResult().release();

                        // The text is set with the watcher swapped out, so the chosen address does
                        // not start a fresh prediction lookup and reopen the popup.
                        self.layout.setPostcodeTextNoWatcher(item.getFullText());
                        self.layout.listener.placeSelected(item);
                        self.layout.dismissResultsPopup();
                    });
        }
    }
}
