/*
 * Drives a map screen where the user moves the map under a fixed centre pin to refine an order's
 * location. Construction sets up the toolbar, labels and confirm button and starts an asynchronous
 * map load. initMap then places the original pin and reports every camera move to the presenter.
 * The host must forward onResume, onPause and onDestroy. Resume attaches the callbacks and
 * registers this object as the presenter listener, and pause detaches both, so alerts and
 * dismissals that arrive while paused are dropped.
 */
package com.elrelia.locationdetails;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellavan.presenter.dialog.Alert;
import com.jakewharton.rxbinding2.view.RxView;
import com.elrelia.R;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.ViewUtils;
import com.elrelia.locationdetails.view.LocationDetailsGoogleViewHolder;
import com.elrelia.presenter.LocationDetailsPresenter;
import com.elrelia.presenter.LocationDetailsPresenterListener;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

class RefineLocationController implements LocationDetailsPresenterListener {

    /**
     * With an anchor at the horizontal centre and bottom edge, the pin's tip sits on the
     * coordinate.
     */
    private static final float ANCHOR_X = 0.5f;
    private static final float ANCHOR_Y = 1.0f;
    /**
     * Camera zoom is clamped to the range 14 to 20, and the default of 18 falls inside it.
     */
    private static final float MIN_ZOOM_PREFERENCE = 14f;
    private static final float MAX_ZOOM_PREFERENCE = 20f;
    private static final int DEFAULT_ZOOM_LEVEL = 18;
    /**
     * debounce emits a click only after 100 ms with no further click, so a quick double tap
     * confirms once.
     */
    private static final int DEBOUNCE_MILLIS = 100;
    /**
     * Positions of the ViewFlipper children: the progress view first, the map content second.
     */
    private static final int INDEX_PROGRESS = 0;
    private static final int INDEX_CONTENT = 1;

    private final LocationDetailsGoogleViewHolder viewHolder;
    private final LocationDetailsPresenter presenter;
    /**
     * Set only between onResume and onPause, so every use checks for null.
     */
    private RefineLocationCallbacks callbacks;

    /**
     * The initial pin, removed and nulled on the first camera move.
     */
    private Marker originalMarker;
    /**
     * Null until getMapAsync delivers the map.
     */
    private GoogleMap mapInstance;

    RefineLocationController(@NonNull LocationDetailsGoogleViewHolder viewHolder, @NonNull LocationDetailsPresenter presenter, @Nullable Bundle savedInstanceState) {
        this.viewHolder = viewHolder;
        this.presenter = presenter;
        setupView(savedInstanceState);
    }

    // ************************************************************************
    // LocationDetailsPresenterListener METHODS
    // ************************************************************************

    @Override
    public void presentAlert(Alert alert) {
        // Dropped while paused, because onPause clears the callbacks.
        if (callbacks != null) {
            callbacks.presentAlertDialog(alert.getTitle(), alert.getDescription());
        }
    }

    @Override
    public void dismiss() {
        if (callbacks != null) {
            callbacks.onDismiss();
        }
    }

    // ************************************************************************
    // PACKAGE-PRIVATE METHODS
    // ************************************************************************

    @SuppressLint("MissingPermission")
    void enableMapLocation() {
        // Called after fine-location permission is granted. If the map is not ready yet, nothing
        // happens.
        if (mapInstance != null) {
            mapInstance.setMyLocationEnabled(true);
        }
    }

    // ************************************************************************
    // ACTIVITY LIFECYCLE METHODS
    // ************************************************************************

    void onDestroy() {
        if (viewHolder != null) {
            viewHolder.getMapView().onDestroy();
        }
    }

    void onPause() {
        // Clears both the callbacks and the presenter listener, so no dialog or dismissal reaches
        // a paused screen.
        callbacks = null;
        presenter.setListener(null);
        if (viewHolder != null) {
            viewHolder.getMapView().onPause();
        }
    }

    /**
     * Reconnects the host and the presenter listener on each resume; the map view also needs its
     * own resume call.
     */
    void onResume(RefineLocationCallbacks callbacks) {
        this.callbacks = callbacks;
        presenter.setListener(this);
        if (viewHolder != null) {
            viewHolder.getMapView().onResume();
        }
    }

    // ************************************************************************
    // PRIVATE METHODS
    // ************************************************************************

    private void setupView(@Nullable Bundle savedInstanceState) {

        viewHolder.getToolbar().setTitle(presenter.getTitle());
        // The back action closes through the callbacks, so it has no effect while paused.
        viewHolder.getToolbar().setToolbarListener(() -> {
            if (callbacks != null) {
                callbacks.onDismiss();
            }
        });

        // Progress stays visible until initMap switches to the content.
        showProgress();
        viewHolder.getButtonConfirm().setText(presenter.getConfirmLabel());
        viewHolder.getBannerText().setText(presenter.getAddress());

        // The centre overlay pin stays hidden until the map first moves.
        ViewUtils.showView(viewHolder.getNewLocationPin(), false);

        //Creating and initialising map
        viewHolder.getMapView().onCreate(savedInstanceState);
        // The MapView needs onCreate before getMapAsync. The map arrives later through initMap.
        viewHolder.getMapView().getMapAsync(this::initMap);

        // debounce runs on a background scheduler, so events are moved back to the main thread
        // before they reach the presenter.
        RxView.clicks(viewHolder.getButtonConfirm())
                .debounce(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> presenter.comfirmSelected());
    }

    private void initMap(GoogleMap googleMap) {

        AppLog.d("Google Map Ready - Initialising View");

        // Removes any markers left on the map before the pin is added.
        googleMap.clear();

        this.mapInstance = googleMap;
        this.mapInstance.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The permission check is requested only when a host is attached.
        if (callbacks != null) {
            callbacks.checkForFineLocationPermission();
        }

        //Hide Progress Show Map
        showContent();

        //Set Zoom Level
        mapInstance.setMinZoomPreference(MIN_ZOOM_PREFERENCE);
        mapInstance.setMaxZoomPreference(MAX_ZOOM_PREFERENCE);

        // add marker x & y
        LatLng location = new LatLng(presenter.getCurrentLocationPinLatitude(), presenter.getCurrentLocationPinLongitude());
        // Centres the camera on the presenter's current pin at zoom 18.
        mapInstance.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM_LEVEL));

        // A fixed, non-draggable pin that marks the original location.
        originalMarker = mapInstance.addMarker(new MarkerOptions()
                .position(location)
                .anchor(ANCHOR_X, ANCHOR_Y)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.customer_pin))
                .draggable(false));

        //Moving the map pin
        mapInstance.setOnCameraMoveListener(() -> {

            if (originalMarker != null) {
                //Remove Marker from map
                originalMarker.remove();
                originalMarker = null;
            }

            //Show New Marker
            ViewUtils.showView(viewHolder.getNewLocationPin(), true);

            CameraPosition currentMapPosition = mapInstance.getCameraPosition();

            //Report the map centre as the new location
            double latitude = currentMapPosition.target.latitude;
            double longitude = currentMapPosition.target.longitude;

            presenter.setNewLocation(latitude, longitude);

        });
    }

    /**
     * Flips only when the flipper is not already on the progress view.
     */
    private void showProgress() {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.getViewFlipper().getDisplayedChild() != INDEX_PROGRESS) {
            viewHolder.getViewFlipper().setDisplayedChild(INDEX_PROGRESS);
        }
    }

    private void showContent() {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.getViewFlipper().getDisplayedChild() != INDEX_CONTENT) {
            viewHolder.getViewFlipper().setDisplayedChild(INDEX_CONTENT);
        }
    }

}
