// Stand-in for Play services' (old) GeoDataClient: there is no Places server, so searches find nothing and lookups fail.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeoDataClient {

    GeoDataClient() {
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return Tasks.forResult(new AutocompletePredictionBufferResponse());
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
