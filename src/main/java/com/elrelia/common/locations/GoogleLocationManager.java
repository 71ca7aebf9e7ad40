/*
 * Gets the device's last known position through Google Play Services and reverse-geocodes
 * coordinates, reporting both to a LocationCallbacks. connect stores the activity and callbacks,
 * builds the API client, and rejects the call when Play Services is missing or both GPS and
 * network providers are off; otherwise it starts an asynchronous connection. Once connected,
 * onConnected checks the coarse location permission and asks the fused provider for its last fix.
 * findAddress hands coordinates to the GeocodingService with this object as listener, and lookup
 * events reach the callbacks only while they are set, so disconnect, which cancels the geocode and
 * clears all state, silences late results.
 */
package com.elrelia.common.locations;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.wellavan.ioc.Container;
import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.GeocodingService;
import com.elrelia.R;
import com.elrelia.common.AppFacade;
import com.elrelia.common.utils.AppLog;

import java.util.List;

public class GoogleLocationManager extends LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code sent with the resolution intent; the activity's onActivityResult sees the
     * outcome under this number.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Obtained once at construction, so findAddress works even before connect, though results are
     * forwarded only once callbacks are set.
     */
    private final GeocodingService androidGeocodingService = Container.obtain(GeocodingService.class);

    private Activity activity;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private LocationCallbacks locationCallbacks;

    GoogleLocationManager() {
    }

    @Override
    public boolean connect(Activity context, LocationCallbacks locationCallbacks) {
        // Fields are set before the Play Services check, so even a false return leaves the client
        // built but never connected.
        activity = context;
        locationRequest = LocationRequest.create();
        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        this.locationCallbacks = locationCallbacks;
        if (isGmsNotAvailable(context)) {
            AppLog.e("Google Play Services not available");
            // Unlike the disabled-providers branch below, this failure is reported through
            // onLocationError as well as through the return value.
            locationCallbacks.onLocationError(Container.obtain(AppFacade.class).getLocationProvidersNotAvailableErrorText());
            return false;
        }
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // Each provider query is caught on its own so that one failing still lets the other count;
        // if the system service is missing, both stay false and the settings dialog is shown.
        if (locationManager != null) {
            try {
                gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                AppLog.e("Exception obtaining GPS Provider", e);
            }
            try {
                networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                AppLog.e("Exception obtaining Network Provider", e);
            }
        }
        // With neither provider on, the user is offered the system location settings; the
        // callbacks are not told, and the caller learns of it only from the false return.
        if (!gpsEnabled && !networkEnabled) {
            AppFacade appFacade = Container.obtain(AppFacade.class);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            String message = appFacade.getLocationProvidersNotAvailableErrorText();
            dialog.setMessage(message);
            dialog.setPositiveButton(appFacade.getSettingsButtonText(), (paramDialogInterface, paramInt) -> {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                    }
            );
            dialog.setNegativeButton(context.getString(R.string.com_facebook_loginview_cancel_action), (dialog1, which) -> {
                        // Do Nothing
                    }
            );
            dialog.show();
            return false;
        } else {
            // Connecting is asynchronous: the outcome arrives later through onConnected or
            // onConnectionFailed.
            googleApiClient.connect();
            return true;
        }
    }

    @Override
    public void disconnect() {
        androidGeocodingService.cancelGeocode(this);
        if (this.googleApiClient != null) {
            this.googleApiClient.disconnect();
        }
        // Clearing the activity makes a late onConnected return without doing anything. The
        // callbacks and the client built on the activity go too, so the shared instance keeps no
        // screen alive.
        this.activity = null;
        this.locationCallbacks = null;
        this.googleApiClient = null;
    }

    @Override
    public void findAddress(double latitude, double longitude) {
        androidGeocodingService.reverseGeocodeLocation(latitude, longitude, this);
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onConnected(Bundle connectionHint) {
        // Stops a connection that completes after disconnect, or after the activity began
        // finishing, from doing any work.
        if (activity == null || activity.isFinishing() || this.locationCallbacks == null) {
            return;
        }
        // Only coarse permission is checked; the lint warning on getLastLocation is suppressed
        // because of this check.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLog.e("Missing Location Permission so we cannot get last location");
            this.locationCallbacks.onLocationError(Container.obtain(AppFacade.class).getLocationNotAvailableErrorText());
        } else {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);
            // Binding the listener to the activity removes it when the activity stops. A null
            // location, returned when the provider has no fix, is logged and dropped without any
            // error callback.
            locationClient.getLastLocation().addOnSuccessListener(activity, location -> {
                        AppLog.d("Got last known location: " + location);
                        if (location != null && this.locationCallbacks != null) {
                            this.locationCallbacks.onConnected(location.getLatitude(), location.getLongitude());
                        }
                    }
            );
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Shows the system's fix, such as enabling or updating Play Services; if that
                // intent can't be sent, the connection is simply retried.
                connectionResult.startResolutionForResult(activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                if (googleApiClient != null) {
                    googleApiClient.connect();
                }
            }
        } else if (locationCallbacks != null) {
            locationCallbacks.onLocationError(Container.obtain(AppFacade.class).getLocationNotAvailableErrorText());
        }
    }

    private boolean isGmsNotAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
    }

    @Override
    public void lookupStarted() {
        if (locationCallbacks != null) {
            locationCallbacks.lookupStarted();
        }
    }

    @Override
    public void lookupCompleted(List<GeocodedAddress> addresses, boolean userInitiated) {
        if (locationCallbacks != null) {
            locationCallbacks.lookupCompleted(addresses, userInitiated);
        }
    }

    @Override
    public void lookupFailed(Throwable exception, boolean userInitiated) {
        if (locationCallbacks != null) {
            locationCallbacks.lookupFailed(exception, userInitiated);
        }
    }
}
