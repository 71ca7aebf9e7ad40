/*
 * Finds the device's position with the platform location service alone. connect stores the
 * activity, callbacks and services, then synchronously picks the most accurate last known fix over
 * all enabled providers and reports it, or an error, before returning. findAddress
 * reverse-geocodes through GeocodingService with this object as listener and forwards each lookup
 * event to the callbacks. GoogleLocationManager overrides connect, disconnect, findAddress and the
 * three lookup callbacks.
 */
package com.elrelia.common.locations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.wellavan.facade.AppFacade;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.GeocodingServiceListener;
import com.wellavan.service.LocationServiceListener;
import com.elrelia.R;

import java.util.List;

public class LocationManager implements GeocodingServiceListener, LocationServiceListener {

    private android.location.LocationManager locationManager;
    private LocationCallbacks locationCallbacks;
    private GeocodingService androidGeocodingService;
    private Location lastLocation;
    private Context context;
    private LocalisationProvider localisationProvider;

    /**
     * Package-private: only classes in this package, such as GoogleLocationManager, can create or
     * extend it.
     */
    LocationManager() {
    }

    /**
     * Always returns true; success or failure has already been passed to the callbacks by the time
     * it returns.
     */
    public boolean connect(Activity context, LocationCallbacks locationCallbacks) {
        this.locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationCallbacks = locationCallbacks;
        this.androidGeocodingService = Container.obtain(GeocodingService.class);
        this.context = context;
        this.localisationProvider = Container.obtain(LocalisationProvider.class);
        getLastKnownLocation();
        return true;
    }

    private void getLastKnownLocation() {
        // Passing true lists only enabled providers, so an empty list means every provider is off.
        List<String> matchingProviders = locationManager.getProviders(true);
        // With no providers, the settings dialog is shown and the same message also goes to
        // onLocationError.
        if (matchingProviders == null || matchingProviders.size() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            AppFacade appFacade = Container.obtain(AppFacade.class);
            String message = appFacade.getLocationProvidersNotAvailableErrorText();
            dialog.setMessage(message);
            dialog.setPositiveButton(appFacade.getSettingsButtonText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(context.getString(R.string.com_facebook_loginview_cancel_action), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do Nothing
                }
            });
            dialog.show();
            locationCallbacks.onLocationError(message);
        } else {
            Location bestLocation = null;
            for (String provider : matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // A smaller accuracy value is a tighter radius, so a 20 m fix beats a 100 m
                    // one. On a tie the provider listed first is kept, and providers with no
                    // cached fix are skipped.
                    if (bestLocation == null || (location.getAccuracy() < bestLocation.getAccuracy())) {
                        bestLocation = location;
                    }
                }
            }
            // If every enabled provider lacks a cached fix, the result is the "not available"
            // error rather than the "providers off" one.
            if (bestLocation == null) {
                locationCallbacks.onLocationError(Container.obtain(AppFacade.class).getLocationNotAvailableErrorText());
            } else {
                lastLocation = bestLocation;
                if (lastLocation != null) {
                    locationCallbacks.onConnected(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Cancels this listener's pending geocode before dropping the callbacks it would have been
     * forwarded to.
     */
    public void disconnect() {
        if (this.androidGeocodingService != null) {
            this.androidGeocodingService.cancelGeocode(this);
        }
        this.locationManager = null;
        this.context = null;
        this.locationCallbacks = null;
    }

    /**
     * Needs connect to have run first, since the geocoding service is obtained there.
     */
    public void findAddress(double latitude, double longitude) {
        this.androidGeocodingService.reverseGeocodeLocation(latitude, longitude, this);
    }

    /**
     * Lookup events go straight to the callbacks set by connect.
     */
    @Override
    public void lookupStarted() {
        this.locationCallbacks.lookupStarted();
    }

    @Override
    public void lookupCompleted(List<GeocodedAddress> geocodedAddresses, boolean userInitiated) {
        this.locationCallbacks.lookupCompleted(geocodedAddresses, userInitiated);
    }

    @Override
    public void lookupFailed(Throwable exception, boolean userInitiated) {
        this.locationCallbacks.lookupFailed(exception, userInitiated);
    }

    /**
     * Location updates are ignored; positions come only from the last known fix read in connect.
     */
    @Override
    public void locationUpdated(com.wellavan.service.Location location) {
    }
}
