/*
 * Adapts Google Play services location to the app's LocationService interface. Adding a listener
 * connects the GoogleApiClient, and onConnected then asks for fused updates using the priority,
 * interval and displacement from the latest addLocationListener call. Each update in
 * onLocationChanged becomes the app's Location and goes to a copy of the listener list. Removing
 * the last listener stops updates and disconnects. getLastKnownLocationAsync uses the task-based
 * FusedLocationProviderClient instead. When that finds no fix, it can leave its callback in a
 * field that onConnected answers once with a synchronous lookup.
 */
package com.elrelia.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v13.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.wellavan.ioc.Inject;
import com.wellavan.service.Location;
import com.wellavan.service.LocationService;
import com.wellavan.service.LocationServiceListener;
import com.elrelia.common.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Used to get the current phone location.
 */
public class AndroidLocationService implements LocationService,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Used in {@link #getLastKnownLocationAsync}
     */
    public interface OnLastLocationAvailableListener {
        /**
         *
         * @param location The last known location, if available.
         */
        void onLastLocationReceived(Location location);
    }

    private final Context context;
    /**
     * Listeners in the order they were added; addLocationListener checks contains first, so a
     * listener is never held twice.
     */
    private final List<LocationServiceListener> listeners = new ArrayList<>();
    /**
     * One-shot callback left by getLastKnownLocationAsync; onConnected calls it and then clears
     * it, and a later call to getLastKnownLocationAsync overwrites any callback still waiting.
     */
    private OnLastLocationAvailableListener onLastLocationAvailableListener;
    private GoogleApiClient googleApiClient;
    /**
     * These three request settings are only read in onConnected. Each addLocationListener call
     * overwrites them, so they take effect the next time the client connects. If the client is
     * reached only through getLastKnownLocationAsync, they keep their zero defaults.
     */
    private int priority;
    private long minTimeInterval;
    private float displacement;

    @Inject
    public AndroidLocationService(final Context context) {
        this.context = context;
        // The client is built once here, and start, stop and the other methods reuse that same
        // instance for every connect and disconnect.
        buildGoogleApiClient();
    }

    public void start() {
        googleApiClient.connect();
    }

    public void stop() {
        googleApiClient.disconnect();
    }

    @Override
    public boolean isLocationServiceEnabled() {
        // Reflects only the client's connection state; whether the device's GPS provider is on is
        // answered separately by checkLocationServiceActivated.
        return googleApiClient.isConnected();
    }

    @Override
    public Location getLastKnownLocation() {
        // Stays null when the coarse location permission is missing or the provider has no cached
        // fix.
        Location result = null;

        // Only ACCESS_COARSE_LOCATION is checked here; fine location is not required by this path.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            AppLog.e("Missing Location Permission so we cannot get last location");
        } else {
            final android.location.Location lastLocation
                    = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastLocation != null) {
                // Speed and bearing are copied as reported, unlike onLocationChanged, which
                // substitutes -1 when they are absent.
                result = new Location(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                    lastLocation.getSpeed(), lastLocation.getBearing(),
                                    new DateTime(lastLocation.getTime()), lastLocation.getAccuracy());
                }
        }

        AppLog.d("Location was " + result);
        return result;
    }


    @Override
    public double getDistanceInMetresBetween(final double lat1, final double lon1, final double lat2, final double lon2) {
        // distanceBetween writes the distance in metres to index 0 and the initial and final
        // bearings to indices 1 and 2; only the distance is returned.
        final float[] result = new float[3];

        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, result);

        return result[0];
    }

    @Override
    public void addLocationListener(
            final double desiredAccuracyInMetres, final long minTimeIntervalInMs,
            final double desiredDisplacementInMetres, final LocationServiceListener listener) {
        // Maps the accuracy to a priority by upper bound: 10 m or less gives high accuracy, 50 m
        // gives balanced, 5000 m gives low power, and 20000 m gives no power.
        if (desiredAccuracyInMetres <= 10.0d) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if (desiredAccuracyInMetres <= 100.0d) {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (desiredAccuracyInMetres <= 10000.0d) {
            priority = LocationRequest.PRIORITY_LOW_POWER;
        } else {
            priority = LocationRequest.PRIORITY_NO_POWER;
        }

        displacement = (float) desiredDisplacementInMetres;
        minTimeInterval = minTimeIntervalInMs;

        // A listener that is already registered is not added twice, but its accuracy, interval and
        // displacement still replace the stored settings. Start runs for every new listener; the
        // client's connect does nothing if it is already connected or connecting.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);

            start();
        }
    }

    @Override
    public void removeLocationListener(final LocationServiceListener listener) {
        // An unknown listener is ignored and the connection is left as it is.
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);

            if (listeners.size() == 0) {
                // Updates are removed only while connected. Any exception is printed and swallowed
                // so that stop still runs and the client disconnects.
                if (googleApiClient.isConnected()) {
                    try {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stop();
            }
        }
    }

    /**
     * Checks whether the GPS Provider is enabled.
     * @return true if the GPS Provider is enabled, false if it is not or cannot be queried
     */
    public boolean checkLocationServiceActivated() {
        // getSystemService may return null, so that case reports false like a failed query.
        final LocationManager manager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            try {
                return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception exception) {
                AppLog.e("Exception obtaining GPS Provider", exception);
            }
        }
        return false;
    }

    /**
     * Requests the last location from the fused location provider and passes it to the
     * {@link OnLastLocationAvailableListener}. If no location is available the listener receives
     * null; when the Location Service is activated the listener is then also stored and the
     * {@link GoogleApiClient} is connected, so that it is called again once connected.
     *
     * @param onLastLocationAvailableListener The {@link OnLastLocationAvailableListener} to call
     *                                        when the location becomes available.
     */
    public void getLastKnownLocationAsync(
            final OnLastLocationAvailableListener onLastLocationAvailableListener) {
        // Without the coarse permission the listener is never called, not even with null.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            AppLog.e("Missing Location Permission so we cannot get last location");
        } else {
            // This client works through a Task and does not depend on googleApiClient being
            // connected.
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            Task<android.location.Location> task = client.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
                @Override
                public void onSuccess(android.location.Location location) {
                    Location serviceLocation = null;
                    if (location != null) {
                        serviceLocation = new Location(location.getLatitude(),
                                location.getLongitude(),
                                location.getSpeed(), location.getBearing(),
                                new DateTime(location.getTime()), location.getAccuracy());
                        // The callback runs when the task succeeds; a failed task never reaches
                        // this listener.
                        onLastLocationAvailableListener.onLastLocationReceived(serviceLocation);
                    } else {
                        // Null is delivered first. When the GPS provider is on, the same listener
                        // may be called a second time from onConnected, and that second value can
                        // also be null.
                        onLastLocationAvailableListener.onLastLocationReceived(null);

                        // The callback is left for onConnected only when the GPS provider is
                        // enabled; otherwise the null above is the only answer.
                        if (checkLocationServiceActivated()) {
                            // It may be worth kicking our google api client into action, just in case
                            AndroidLocationService.this.onLastLocationAvailableListener = onLastLocationAvailableListener;
                            // Connect is only started from an idle client, so a connection already
                            // in progress is not restarted.
                            if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                                googleApiClient.connect();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(final Bundle bundle) {
        // The request is built from the fields set by addLocationListener. Updates are requested
        // only with the permission granted, while a waiting callback from
        // getLastKnownLocationAsync is answered either way.
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(priority);
        locationRequest.setInterval(minTimeInterval);
        locationRequest.setSmallestDisplacement(displacement);

        // Location updates are only requested when the permission has been granted.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                .PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this);
        }
        // Cleared after one call so a later reconnect does not deliver the location to the same
        // callback again.
        if (onLastLocationAvailableListener != null) {
            onLastLocationAvailableListener.onLastLocationReceived(getLastKnownLocation());
            onLastLocationAvailableListener = null;
        }

    }

    @Override
    public void onConnectionSuspended(final int i) {
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(final android.location.Location location) {

        // -1 marks a missing speed or bearing, so listeners can tell it apart from a real zero.
        final Location serviceLocation = new Location(location.getLatitude(), location.getLongitude(),
                location.hasSpeed() ? location.getSpeed() : -1, location.hasBearing() ? location.getBearing() : -1,
                new DateTime(location.getTime()), location.getAccuracy());
        // Dispatch runs over a copy, so a listener may add or remove listeners inside
        // locationUpdated without disturbing the loop.
        final List<LocationServiceListener> listenerCopy = new ArrayList<>(listeners);
        for (final LocationServiceListener listener : listenerCopy) {
            listener.locationUpdated(serviceLocation);
        }
    }

    private synchronized void buildGoogleApiClient() {
        // Registers this object for connection callbacks and failures, so onConnected,
        // onConnectionSuspended and onConnectionFailed all land in this class.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
}
