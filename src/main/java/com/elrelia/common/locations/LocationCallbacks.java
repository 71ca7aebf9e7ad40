/*
 * Receives a position or an error message from a location manager, plus the geocoding lookup
 * events it inherits.
 */
package com.elrelia.common.locations;

import com.wellavan.service.GeocodingServiceListener;

public interface LocationCallbacks extends GeocodingServiceListener {

    void onConnected(double latitude, double longitude);

    void onLocationError(String errorMessage);
}
