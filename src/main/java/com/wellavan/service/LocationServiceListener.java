package com.wellavan.service;

/**
 * Receives location updates from a LocationService.
 */
public interface LocationServiceListener {
    /**
     * Called for each update that meets the criteria given to addLocationListener.
     */
    void locationUpdated(Location location);
}
