/*
 * Both forward calls end in one text query: the structured parts are trimmed, blank ones are
 * skipped and the rest are joined with commas. Every lookup goes through lookup(), which hands the
 * Geocoder call to a single worker thread, so lookups run one at a time. lookup() also records the
 * returned Future under its listener. The result is posted to the main thread and delivered only
 * if that Future is still the one on record, so cancelGeocode or a newer lookup for the same
 * listener silences older ones. The map and its checks share this object's lock.
 */
package com.wellavan.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.GeocodingServiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * GeocodingService on the platform Geocoder. Lookups run on a background thread and every
 * listener call is made on the main thread. The listener's boolean is true for reverse lookups.
 */
public class AndroidGeocodingService implements GeocodingService {

    /**
     * This is an upper bound passed to each query, and the geocoder may return fewer results.
     */
    private final static int MAX_RESULTS = 5;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With only one thread, a slow lookup delays every later one, including lookups for other
     * listeners.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the latest pending lookup for each listener, and an entry is removed when its result
     * is delivered or when the listener cancels.
     */
    private final Map<GeocodingServiceListener, Future<?>> lookups = new WeakHashMap<>();

    public AndroidGeocodingService(final Context context) {
        this.context = context;
    }

    @Override
    public void geocodeAddressString(final String addressString, final GeocodingServiceListener listener) {
        lookup(listener, false, geocoder -> geocoder.getFromLocationName(addressString, MAX_RESULTS));
    }

    @Override
    public void geocodeAddress(final GeocodedAddress address, final GeocodingServiceListener listener) {
        geocodeAddress(address.getSubThoroughfare(), address.getThoroughfare(), address.getLocality(),
                address.getPostalCode(), listener);
    }

    @Override
    public void geocodeAddress(final String houseNumber, final String street, final String locality,
                               final String postalCode, final GeocodingServiceListener listener) {
        final StringBuilder builder = new StringBuilder();
        // For example, ("12", " High St ", null, "2000") gives "12, High St, 2000".
        for (final String part : new String[]{houseNumber, street, locality, postalCode}) {
            if (part != null && !part.trim().isEmpty()) {
                builder.append(builder.length() == 0 ? "" : ", ").append(part.trim());
            }
        }
        geocodeAddressString(builder.toString(), listener);
    }

    @Override
    public synchronized void cancelGeocode(final GeocodingServiceListener listener) {
        final Future<?> lookup = lookups.remove(listener);
        if (lookup != null) {
            // Interrupts the worker if it is running; even if the Geocoder call still finishes,
            // the removed entry stops its result from being delivered.
            lookup.cancel(true);
        }
    }

    @Override
    public void reverseGeocodeLocation(final double latitude, final double longitude, final GeocodingServiceListener listener) {
        lookup(listener, true, geocoder -> geocoder.getFromLocation(latitude, longitude, MAX_RESULTS));
    }

    private interface Query {
        List<Address> run(Geocoder geocoder) throws IOException;
    }

    /**
     * lookupStarted runs on the caller's thread, inside the lock and before the work is submitted.
     */
    private synchronized void lookup(final GeocodingServiceListener listener, final boolean reverse, final Query query) {
        listener.lookupStarted();
        // The one-element array lets the task compare against its own Future, which exists only
        // after submit returns.
        final Future<?>[] self = new Future<?>[1];
        self[0] = executor.submit(() -> {
            List<GeocodedAddress> results = null;
            Throwable error = null;
            try {
                // A device with no geocoder backend gets lookupFailed rather than an empty list.
                if (!Geocoder.isPresent()) {
                    throw new IOException("No geocoder available");
                }
                // Created before the query, so a null address list still completes with an empty
                // list.
                results = new ArrayList<>();
                final List<Address> addresses = query.run(new Geocoder(context));
                if (addresses != null) {
                    for (final Address address : addresses) {
                        results.add(toGeocodedAddress(address));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                error = e;
            }
            final List<GeocodedAddress> found = results;
            final Throwable failure = error;
            handler.post(() -> {
                synchronized (AndroidGeocodingService.this) {
                    // A cancelled or replaced lookup delivers nothing.
                    if (lookups.get(listener) != self[0]) {
                        return;
                    }
                    lookups.remove(listener);
                }
                if (failure != null) {
                    listener.lookupFailed(failure, reverse);
                } else {
                    listener.lookupCompleted(found, reverse);
                }
            });
        });
        // The put runs inside the lock and the delivery takes the same lock, so no delivery can
        // check the map before this entry exists.
        lookups.put(listener, self[0]);
    }

    private static GeocodedAddress toGeocodedAddress(final Address address) {
        // Fields the geocoder did not fill come back as null and are passed on unchanged.
        return new GeocodedAddress(address.getPhone(), address.getPremises(),
                address.getLatitude(), address.getLongitude(), address.getFeatureName(),
                address.getPostalCode(), address.getSubAdminArea(), address.getAdminArea(),
                address.getCountryCode(), address.getCountryName(), address.getLocality(),
                address.getSubLocality(), address.getSubThoroughfare(), address.getThoroughfare(),
                address.getUrl());
    }
}
