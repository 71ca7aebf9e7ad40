/*
 * Looks up the device's most likely current place with the Google Places detection client and
 * reports it to a PlacePredictionListener. getPrediction checks the fine location permission,
 * starts the asynchronous current-place request and hands a successful buffer to
 * processPredictionResult. That method sorts the likelihoods on an IO thread and picks the first
 * one. It then delivers the result or a failure on the main thread and releases the buffer after
 * either outcome.
 */
package com.elrelia.onboarding.steps.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.places.PlaceDetectionClient;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.Task;
import com.elrelia.common.utils.AppLog;
import com.elrelia.onboarding.steps.listener.PlacePredictionListener;
import com.elrelia.onboarding.steps.model.PlacePrediction;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class PlacesLookupService {
    private final Context context;

    public PlacesLookupService(Context context) {
        this.context = context;
    }

    public void getPrediction(PlacePredictionListener listener) {
        // Without fine location permission no request is made, and the listener gets
        // onNotConnected rather than onFailed.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            listener.onNotConnected();
            return;
        }

        // A new client is created on every call, with null passed for the options and, below, for
        // the place filter.
        PlaceDetectionClient placeDetectionClient = Places.getPlaceDetectionClient(context, null);

        Task<PlaceLikelihoodBufferResponse> buffer = placeDetectionClient.getCurrentPlace(null);

        buffer
                .addOnFailureListener(e -> {
                    AppLog.e("Failed to connect places", e);
                    listener.onFailed();
                })
                .addOnSuccessListener(placeLikelihoods -> processPredictionResult(listener, placeLikelihoods));
    }

    private void processPredictionResult(PlacePredictionListener listener, PlaceLikelihoodBufferResponse placeLikelihoods) {
        // The whole buffer is the single item emitted, so the first map iterates every likelihood
        // it holds.
        Observable.fromArray(placeLikelihoods)
                .subscribeOn(Schedulers.io())
                .map(likelihoods -> {
                    // sort so more "exact" match higher

                    Set<PlaceLikelihood> sortedPlaceLikelihoods = new TreeSet<>(
                            (placeLikelihood1, placeLikelihood2) -> {
                                // Arguments are reversed so the highest likelihood sorts first.
                                int compareResult = Float.compare(placeLikelihood2.getLikelihood(), placeLikelihood1.getLikelihood());

                                if (compareResult != 0)
                                    return compareResult;

                                // Equal likelihoods are ordered by address text, descending. If
                                // either address is null the comparator returns 0, and the TreeSet
                                // keeps only the first of the two, as it also does for an equal
                                // likelihood with an equal address.
                                if (placeLikelihood2.getPlace().getAddress() != null
                                        && placeLikelihood1.getPlace().getAddress() != null) {

                                    return placeLikelihood2.getPlace().getAddress().toString().compareTo(placeLikelihood1.getPlace().getAddress().toString());
                                }

                                return 0;
                            });

                    for (PlaceLikelihood placeLikelihood : likelihoods) {
                        AppLog.i(String.format(Locale.UK, "Place '%s' has likelihood: %g",
                                placeLikelihood.getPlace().getAddress(),
                                placeLikelihood.getLikelihood()));

                        sortedPlaceLikelihoods.add(placeLikelihood);
                    }

                    return sortedPlaceLikelihoods;
                })
                .map(sortedLikelihoods -> {

                    if (sortedLikelihoods.isEmpty())
                        return null;

                    // The first element of the sorted set is the most likely place; of likelihoods
                    // 0.2, 0.7 and 0.1, the 0.7 entry is chosen.
                    PlaceLikelihood placeLikelihood = sortedLikelihoods.iterator().next();
                    return new PlacePrediction(placeLikelihood);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(prediction -> {
                            if (prediction == null)
                                listener.onFailed();
                            else
                                listener.onSuccess(prediction);
                            // The buffer is released on the main thread only after the listener
                            // has been called, and the error path releases it too.
                            placeLikelihoods.release();
                        },
                        // a null mapping result (no places) arrives here as an error
                        error -> {
                            listener.onFailed();
                            placeLikelihoods.release();
                        }
                );
    }
}
