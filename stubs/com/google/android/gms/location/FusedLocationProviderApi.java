// Stand-in for Play services' FusedLocationProviderApi: hands location requests on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Answers from LocationManager's last-known fixes, not from the fused provider.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.lastKnownLocation(client.getContext());
    }

    /**
     * High accuracy uses GPS, no power the passive provider, anything else the network provider.
     * A listener asked for again replaces its earlier request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        String provider;
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (request.priority == LocationRequest.PRIORITY_NO_POWER) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        // Fixes come from the one chosen Android provider on the main looper, not blended from
        // several sources as the fused provider does.
        android.location.LocationListener androidListener = listener::onLocationChanged;
        registered.put(listener, androidListener);
        manager(client).requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                androidListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener androidListener = registered.remove(listener);
        if (androidListener != null) {
            manager(client).removeUpdates(androidListener);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
