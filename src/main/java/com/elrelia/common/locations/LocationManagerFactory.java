/*
 * Keeps one lazily created GoogleLocationManager that is returned to every caller, so all screens
 * connect and disconnect the same object, and initialises the Maps library for an activity.
 */
package com.elrelia.common.locations;

import android.app.Activity;

import com.google.android.gms.maps.MapsInitializer;

public class LocationManagerFactory extends LocationManager {

    private static LocationManager locationManager;

    public static LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new GoogleLocationManager();
        }
        return locationManager;
    }

    public static void initialize(Activity activity) {
        MapsInitializer.initialize(activity);
    }
}
