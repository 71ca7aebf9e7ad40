package com.wellavan.service;

/**
 * Turns real world long / lat coordinate pairs into Addresses - including nickname, country, administration areas, localities and street addresses.
 */
public interface GeocodingService {
    void geocodeAddressString(String addressString, GeocodingServiceListener listener);

    void geocodeAddress(GeocodedAddress address, GeocodingServiceListener listener);

    void geocodeAddress(String houseNumber, String street, String locality, String postalCode, GeocodingServiceListener listener);

    /**
     * Lookups are cancelled by the listener they were started with, so pass the same instance.
     */
    void cancelGeocode(GeocodingServiceListener listener);

    void reverseGeocodeLocation(double latitude, double longitude, GeocodingServiceListener listener);

}
