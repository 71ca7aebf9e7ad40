package com.wellavan.service;

/**
 * Allows interfacing to the device's location services.
 */
public interface LocationService {

    /**
     * getLastKnownLocation may return null, and callers must handle that. addLocationListener
     * ranks time first, distance second and accuracy third. Remove listeners by the same instance.
     */
    boolean isLocationServiceEnabled();

    /**
     * Return the last known GPS location, or the OS fallback location, or NULL if unavailable.
     */
    Location getLastKnownLocation();

    /**
     * @param distanceInMetres second priority criteria for receiving gps notifications
     * @param timeInMillis     first priority criteria for location notifications
     * @param accuracyInMetres third priority criteria for gps notifications
     * @param listener         the listener to contact when location events happen
     */
    void addLocationListener(double distanceInMetres, long timeInMillis, double accuracyInMetres, LocationServiceListener listener);

    /**
     * Removes a location listener
     */
    void removeLocationListener(LocationServiceListener listener);

    /**
     * Utils method to calculate the distance, in metres, between two GPS coordinate pairs.
     */
    double getDistanceInMetresBetween(double srcLatitude, double srcLongitude, double targetLatitude, double targetLongitude);

}
