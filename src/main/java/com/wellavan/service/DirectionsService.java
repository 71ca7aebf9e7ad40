package com.wellavan.service;

/**
 * The arrival-time lookups are asynchronous and answer through DirectionsServiceListener. The
 * launch methods return their outcome directly as a boolean. isLaunchDirectionsAvailable reports
 * whether a directions app is installed and configured to launch.
 */
public interface DirectionsService {

    /**
     * Asynchronously calc. and notify via listener: the estimated time of arrival to a location.
     *
     * @param startLat
     * @param startLng
     * @param destLat
     * @param destLng
     * @param listener
     */
    void getEstimatedArrivalTime(double startLat, double startLng, double destLat, double destLng,
                                 DirectionsServiceListener listener);

    /**
     * Same as: getEstimatedArrivalTime but to a destination given as an address.
     *
     * @param startLat
     * @param startLng
     * @param address
     * @param listener
     */
    void getEstimatedArrivalTimeToAddress(double startLat, double startLng, String address,
                                          DirectionsServiceListener listener);

    /**
     * @return true if: App is installed and configured for directions.
     */
    boolean isLaunchDirectionsAvailable();

    /**
     * Tells the O/S to launch of the device's "nearest app that will handle directions", switching the context to it.
     *
     * @param lat
     * @param lng
     * @return true if device was able to launch directions.
     */
    boolean launchDirections(double lat, double lng);

    /**
     * Same as: launchDirections above - but launches a String query.
     *
     * @param queryStr
     */
    boolean launchDirectionsToAddress(String queryStr);
}
