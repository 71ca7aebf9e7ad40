/*
 * Shows an order on an embedded map: a customer pin at the item's coordinates, an optional driver
 * pin that moves along queued path points, a driver info panel and an optional refine-location
 * button. The map loads asynchronously, so setField stores the item and the map-ready callback
 * replays it once the map exists. Each camera move the code starts sets isAutoChange, so
 * onCameraChange ignores it and reacts only to user gestures. Location updates come from a
 * container-provided LocationService, registered on demand by the my-location button and removed
 * again after a fix or on pause and destroy. The host must forward onResume, onPause and onDestroy
 * to the MapView.
 */
package com.elrelia.common.fields;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellavan.ioc.Container;
import com.wellavan.service.Location;
import com.wellavan.service.LocationService;
import com.wellavan.service.LocationServiceListener;
import com.wellavan.service.LoggingService;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.MarkerAnimationHandler;
import com.jakewharton.rxbinding2.view.RxView;
import com.elrelia.R;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.orders.views.DriverInfoView;
import com.elrelia.presenter.item.OrderMapItem;
import com.elrelia.services.AndroidLocationService;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MapFieldLayout extends FieldLayout implements GoogleMap.OnMyLocationButtonClickListener, LocationServiceListener, GoogleMap.OnCameraChangeListener {

    @LayoutRes
    private final static int LAYOUT_RES = R.layout.field_map;
    /**
     * Zoom used whenever the camera jumps to a single customer position, in both setLatLng and
     * setField.
     */
    private static final int DEFAULT_MAP_ZOOM_LEVEL = 15;
    private static final String TAG = "MAPLAYOUT";
    private LoggingService loggingService;
    private MapView mapView;
    private GoogleMap map;
    private OrderMapItem item;
    private TextView refineLocationView;

    /**
     * Created lazily by the first setLatLng call, then moved in place, so there is at most one
     * customer marker.
     */
    private Marker markerCustomer;
    /**
     * Null while no driver is shown; created inside a map-ready callback, so it can still be null
     * briefly after setDriverLocation returns.
     */
    private Marker markerDriver;
    /**
     * Non-null only while this view is registered with the location service; cleanLocationService
     * uses it to decide whether a removal is needed.
     */
    LocationServiceListener locationListener;
    private LocationService locationService;
    MarkerAnimationHandler markerAnimationHandler;

    /**
     * Zoom seen on the last user camera change; -1 means none yet, so the first zoom-out
     * comparison in onCameraChange is always false.
     */
    private float previousZoomLevel = -1;
    /**
     * Set just before each programmatic camera move so the next onCameraChange returns without
     * reacting; it is cleared by that callback.
     */
    boolean isAutoChange = false;

    DriverInfoView driverInfoView;


    public MapFieldLayout(Context context) {super(context);}

    public MapFieldLayout(Context context, AttributeSet attrs) {super(context, attrs);}

    public MapFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}

    /**
     * Inflates without attaching to the parent; the caller adds the view, and the cast requires
     * the layout root to be this class.
     */
    public static MapFieldLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (MapFieldLayout) inflater.inflate(LAYOUT_RES, parent, false);
    }

    @SuppressWarnings("MissingPermission")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Layout previews have no container or map services, so setup stops here and mapView stays
        // null, which the lifecycle methods check.
        if (isInEditMode() ) {
            return;
        }

        loggingService = Container.obtain(LoggingService.class);

        // fetch controls
        mapView = (MapView) findViewById(R.id.map);
        refineLocationView = (TextView) findViewById(R.id.refine_location_button);
        Container.obtain(HPTypeface.class).setMediumFontOn(refineLocationView);
        driverInfoView = (DriverInfoView) findViewById(R.id.driverInfoView);

        // The MapView must get onCreate before getMapAsync; a null bundle means no saved map state
        // is restored.
        mapView.onCreate(null);

        // async fetch map
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap == null) {
                    return;
                }

                map = googleMap;

                // Basic map styling is set once per map, before any item is pushed.
                map.setIndoorEnabled(false);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setBuildingsEnabled(false);

                map.setOnMyLocationButtonClickListener(MapFieldLayout.this);

                UiSettings mapSettings = map.getUiSettings();
                mapSettings.setMapToolbarEnabled(false);
                mapSettings.setZoomControlsEnabled(true);

                // if the item is already set, push it
                if (item != null) {
                    setField(item);
                }
            }
        });
    }

    @Override
    public void setField(Object fieldItem) {
        // The item is kept even when the map is not ready, so the map-ready callback can replay
        // it.
        this.item = (OrderMapItem) fieldItem;

        // if the map has not yet been loaded, then retry later
        if (map == null) {
            return;
        }

        // Centres the camera and creates or moves the customer marker before the icon logic below,
        // so markerCustomer is non-null there whenever the map is ready.
        setLatLng(item.getLatitude(), item.getLongitude());

        try {

            // state 2 shows the no-network pin instead of the customer pin
            if (markerCustomer != null && item.getState() != 2) {
                markerCustomer.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.customer_pin));
                LatLng newULatLng = new LatLng(item.getLatitude(), item.getLongitude());
                LatLng markerCustomerPostion = markerCustomer.getPosition();
                // Exact double comparison: the marker moves and the camera animates only when
                // either coordinate differs at all.
                if (markerCustomerPostion.latitude != newULatLng.latitude|| markerCustomerPostion.longitude!= newULatLng.longitude){
                    markerCustomer.setPosition(newULatLng);
                    CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(newULatLng, DEFAULT_MAP_ZOOM_LEVEL);
                    map.animateCamera(camUpdate);
                }
            } else if  (markerCustomer != null && item.getState() == 2) {
                markerCustomer.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.no_network));
            }

        }catch(StackOverflowError e){
            Log.e(TAG, "StackOverflow with the map", e);
        }

        // The driver info panel is refreshed on every bind, whether or not the driver pin is
        // drawn.
        driverInfoView.setField(item);

        // Both flags must be true to draw the driver; otherwise zero coordinates make
        // setDriverLocation remove any existing driver marker.
        if (item.isDriverMessageVisible() && item.isDriverPinVisible()) {
            setDriverLocation(item.getDriverLatitude(), item.getDriverLongtude(), (float) item.getDriverCourse());
        } else {
            setDriverLocation(0, 0, 0);
        }

        if (item.isRefineLocationVisible()) {
            refineLocationView.setText(item.getRefineLocationLabel());
            refineLocationView.setVisibility(View.VISIBLE);
            // Taps are debounced: a burst within 100 ms yields one event after the burst ends,
            // handled on the main thread.
            RxView.clicks(refineLocationView)
                    .debounce(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(none -> {
                        // Reads the field at click time, so the callback goes to whichever item is
                        // bound when the tap is delivered.
                        if (this.item != null) {
                            this.item.refineLocationSelected();
                        }
                    });
        } else {
            refineLocationView.setVisibility(View.GONE);
            // Hiding also drops any plain click listener on the button.
            refineLocationView.setOnClickListener(null);
        }
    }

    @Override
    public void setReadOnly() {
        // Before the map is ready there is nothing to lock, so the call is a no-op.
        if (map == null) {
            return;
        }

        try {
            // Turning off the my-location layer can throw SecurityException when location
            // permission is missing; it is logged and the zoom settings are still applied.
            map.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            loggingService.logException(e);
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    public void performOnClick(View view) {
        // do nothing
    }

    /**
     * Safe to call in edit mode, where mapView was never looked up.
     */
    public void onResume() {
        if (mapView == null) {
            return;
        }

        mapView.onResume();
    }

    public void onPause() {
        if (mapView == null) {
            return;
        }

        mapView.onPause();
        // Pausing also detaches the location listener so no updates arrive while the view is not
        // visible.
        cleanLocationService();
    }

    public void onDestroy() {
        if (mapView == null) {
            return;
        }

        mapView.onDestroy();
        cleanLocationService();
    }

    /**
     * Lazily obtains the service from the container and registers this view, removing any earlier
     * registration first so this view holds at most one listener at a time.
     */
    private void createLocationService() {
        // create a location listener
        if (locationService == null) {
            locationService = Container.obtain(LocationService.class);
        }

        if (locationService != null) {
            // clean the local listener and register the new one
            if (locationListener != null) {
                locationService.removeLocationListener(locationListener);
            }

            //TODO: remove hard coded values
            locationListener = this;
            // Arguments are passed through to the location service as they stand.
            locationService.addLocationListener(101, 1000, 5, locationListener);
        }
    }

    /**
     * The listener reference is copied into a final local before the field is cleared, so the
     * delayed removal still knows which listener to remove.
     */
    public void cleanLocationService() {
        if (locationService != null && locationListener != null) {
            // remove listener after a short asynchronous time
            final LocationServiceListener listenerToRemove = locationListener;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationService.removeLocationListener(listenerToRemove);
                }
            }, 16);

            // null out our listener
            locationListener = null;
        }
    }

    public void setItemLocation(double latitude, double longitude) {
    }

    /**
     * Animates the camera to the point at DEFAULT_MAP_ZOOM_LEVEL, then creates the customer marker
     * on the first call or moves it afterwards; any failure is logged and not rethrown.
     */
    public void setLatLng(double latitude, double longitude) {
        if (map == null) {
            return;
        }

        LatLng newULatLng = new LatLng(latitude, longitude);
        CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(newULatLng, DEFAULT_MAP_ZOOM_LEVEL);

        try {
            map.animateCamera(camUpdate);

            // Add marker to google map
            if (markerCustomer == null) {
                markerCustomer = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.customer_pin))
                        .position(newULatLng)
                        .draggable(false));
            } else {
                markerCustomer.setPosition(newULatLng);
            }
        } catch (StackOverflowError e) {
            Log.e(TAG, "Trying to position the map or set the markerCustomer position", e);
        } catch (Exception e) {
            Log.e(TAG,"Trying to position the map or set the markerCustomer position", e);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (map != null) {
            double latitude;
            double longitude;

            // do we have a valid location service? if so, use that location
            createLocationService();
            com.wellavan.service.Location location = locationService.getLastKnownLocation();
            if (location == null) {
                // then lets use the map's location
                android.location.Location mapLocation = map.getMyLocation();
                if (mapLocation != null) {
                    latitude = mapLocation.getLatitude();
                    longitude = mapLocation.getLongitude();
                    setLatLng(latitude, longitude);
                    setItemLocation(latitude, longitude);
                } else {
                    ((AndroidLocationService)locationService).getLastKnownLocationAsync(new AndroidLocationService.OnLastLocationAvailableListener() {
                        @Override
                        public void onLastLocationReceived(Location location) {
                            if (location != null) {
                                final double latitude = location.getLatitude();
                                final double longitude = location.getLongitude();
                                setLatLng(latitude, longitude);
                                setItemLocation(latitude, longitude);
                            } else {
                                android.location.Location mapLocation = map.getMyLocation();
                                if (mapLocation != null) {
                                    final double latitude = mapLocation.getLatitude();
                                    final double longitude = mapLocation.getLongitude();
                                    setLatLng(latitude, longitude);
                                    setItemLocation(latitude, longitude);
                                } else {
                                    // The dialog appears only when location providers are off; if
                                    // they are on but no fix exists yet, nothing visible happens.
                                    if ( !((AndroidLocationService) locationService).checkLocationServiceActivated()){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.MyAlertDialogStyle));
                                        builder.setMessage(item.getLocationProvidersNotAvailable());
                                        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // NEW_TASK lets the settings screen start from a
                                                // view context that may not be an Activity.
                                                Intent onGPS = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                onGPS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getContext().startActivity(onGPS);
                                            }
                                        });
                                        builder.setNegativeButton(getContext().getString(R.string.com_facebook_loginview_cancel_action), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        final Dialog dialog = builder.create();
                                        // The window type is set before show so the dialog is
                                        // shown as a normal application window.
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                                        dialog.show();
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                setLatLng(latitude, longitude);
                setItemLocation(latitude, longitude);
            }
        }

        // Returning false lets the map's default my-location camera move also run.
        return false;
    }

    @Override
    public void locationUpdated(Location location) {
        if (item.getState() == 0) {
            if (location.getLongitude() != 0 && location.getLatitude() != 0) {
                setLatLng(location.getLatitude(), location.getLongitude());
                setItemLocation(location.getLatitude(), location.getLongitude());

                // then remove the listener
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationService == null) {
                            return;
                        }
                        locationService.removeLocationListener(MapFieldLayout.this);
                        cleanLocationService();
                    }
                }, 16);
            }
        }
    }

    private void setDriverLocation(double latitude, double longitude, final float driverCourse) {
        if (map == null) {
            return;
        }
        // Zero in either coordinate means no driver, e.g. (0, 0, 0) from setField removes the pin
        // and restores the configured zoom setting.
        if (latitude != 0 && longitude != 0) {
            UiSettings mapSettings = map.getUiSettings();
            mapSettings.setZoomControlsEnabled(true);
            // Camera tracking of user gestures is active only while a driver is shown.
            map.setOnCameraChangeListener(this);

            final LatLng ll = new LatLng(latitude, longitude);
            // The first driver point creates the marker and its animation handler; every later
            // point is queued on the handler instead of moving the marker directly.
            if (markerDriver == null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // The marker is flat and centre-anchored, rotated by the course plus 90
                        // degrees, so course 0 gives rotation 90.
                        markerDriver = googleMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_pin))
                                .position(ll).flat(true)
                                .rotation(driverCourse + 90)
                                .anchor(0.5f, 0.5f)
                                .draggable(false));

                        // The handler owns the driver marker's movement; markerAnimationHandler is
                        // set here, so the addPathPoint branch is only valid once this callback
                        // has run.
                        markerAnimationHandler = new MarkerAnimationHandler(getContext(), markerDriver);
                        markerAnimationHandler.setMarkerAnimationListener(new MarkerAnimationHandler.MarkerAnimationListener() {
                            @Override
                            public void onStartNextPathPoint(final LatLng latLng) {
                                // 100 ms after each path step the camera fits both pins if the
                                // customer pin is still on screen, or else follows the driver
                                // alone.
                                mapView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (checkVisibility(markerCustomer)) {
                                            centerCameraWithCustomerPin(latLng, true);
                                        } else {
                                            centerCameraOn(latLng, true);
                                        }
                                    }
                                }, 100);
                            }
                        });

                        // The first driver point frames driver and customer together with a 150 ms
                        // animation.
                        centerCameraWithCustomerPin(ll, true);
                    }
                });
            } else {
                markerAnimationHandler.addPathPoint(ll, driverCourse);
            }
        } else {
            ConfigurationLoader cLoader = new ConfigurationLoader();
            UiSettings mapSettings = map.getUiSettings();
            // Without a driver, zoom controls follow the app configuration instead of being forced
            // on.
            mapSettings.setZoomControlsEnabled(cLoader.isMapZoomable());
            map.setOnCameraChangeListener(null);
            if (markerDriver != null) {
                markerDriver.remove();
                markerDriver = null;
            }
        }

    }

    /**
     * Moves only the camera target, keeping the current zoom, and marks the move as automatic so
     * onCameraChange skips it.
     */
    private void centerCameraOn(final LatLng latLng, final boolean animate) {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                isAutoChange = true;
                if (animate) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        });
    }

    /**
     * Builds a point list of the driver position plus the customer pin when it exists; with no
     * customer the bounds cover a single point.
     */
    private void centerCameraWithCustomerPin(final LatLng latLng, final boolean animate) {
        final List<LatLng> points = new ArrayList<>();
        points.add(latLng);
        if (markerCustomer != null) {
            points.add(markerCustomer.getPosition());
        }
        centerCameraIntoBounds(points, animate, 150);
    }

    private void centerCameraIntoBounds(final List<LatLng> copiedPoints, final boolean animateCenterCamera, final long animationDuration) {
        // Fitting bounds with padding needs a laid-out map, so a zero-sized view retries every 16
        // ms until it has a size.
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerCameraIntoBounds(copiedPoints, animateCenterCamera, animationDuration);
                }
            }, 16);
            return;
        }

        final LatLngBounds bounds;
        // Builder's bounds are the smallest box holding every point.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng item : copiedPoints) {
            builder.include(item);
        }
        bounds = builder.build();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Bottom padding of 50 px keeps the fitted area clear of the map's bottom edge, on
                // top of the 100 px bounds padding below.
                googleMap.setPadding(0, 0, 0, 50);
                isAutoChange = true;
                if (animateCenterCamera) {
                    // The animation duration is given in milliseconds as an int.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100), (int)animationDuration, null);
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                }
            }
        });
    }

    /**
     * Ground resolution for a zoom and latitude: cos(latitude) / 2^zoom * 156543.034. At latitude
     * 0 and zoom 15 that is 156543.034 / 32768 ≈ 4.777; at latitude 60 it halves to about 2.389.
     */
    public double getMetersPerPixel(float zoomLevel, double latitude) {
        return Math.cos(latitude * Math.PI / 180.0) / Math.pow(2.0, zoomLevel) * 156543.034;
    }


    /**
     * Returns false when the map or marker is missing, so callers treat an absent customer pin as
     * off screen.
     */
    private boolean checkVisibility(Marker marker) {
        if (map == null || marker == null) {
            return false;
        }

        return map.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition());
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (map == null || markerCustomer == null || markerDriver == null) {
            return;
        }

        if (isAutoChange) {
            isAutoChange = false;
            return;
        }

        // A zoom-out below the recorded level with the customer visible refits driver and
        // customer; otherwise, if the customer has left the view, the camera recentres on the
        // driver and the current zoom is recorded.
        final boolean customerOutOfView = !checkVisibility(markerCustomer);
        final LatLng driverPosition = markerDriver.getPosition();

        // if zoom out and customer in the map, then zoom the specified zoom level
        if (cameraPosition.zoom < previousZoomLevel && !customerOutOfView) {
            // zoom into bounds
            ArrayList<LatLng> list = new ArrayList<>();
            list.add(driverPosition);
            if(markerCustomer !=null)
                list.add(markerCustomer.getPosition());

            // The refit is a programmatic move, so the flag stops it from triggering this handler
            // again.
            isAutoChange = true;

            centerCameraWithZoom(list);

        } else {
            if (customerOutOfView) {
                isAutoChange = true;
                CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(driverPosition);
                map.animateCamera(camUpdate);
            }
            // The zoom is recorded only in this branch; after a refit the previous level stays, so
            // e.g. zooming 15 to 13 refits while 15 is still the reference.
            previousZoomLevel = cameraPosition.zoom;
        }
    }

    private void centerCameraWithZoom(final List<LatLng> points) {
        // Integer extremes are starting values that the first point replaces; e.g. points (10, 20)
        // and (11, 19) give corners (11, 20) and (10, 19).
        double highestLat = Integer.MIN_VALUE;
        double lowestLat = Integer.MAX_VALUE;
        double highestLong = Integer.MIN_VALUE;
        double lowestLong = Integer.MAX_VALUE;

        for(LatLng point : points) {
            highestLat = Math.max(point.latitude, highestLat);
            lowestLat = Math.min(point.latitude, lowestLat);
            highestLong = Math.max(point.longitude, highestLong);
            lowestLong = Math.min(point.longitude, lowestLong);
        }

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        b.include(new LatLng(highestLat, highestLong));
        b.include(new LatLng(lowestLat, lowestLong));

        final LatLngBounds bounds = b.build();
        try {
            // Fitting with padding alone throws when the map has no size yet; the fallback waits
            // for the next layout and uses the explicit width and height overload.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The layout listener removes itself first so the fallback camera move runs
                    // once.
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Zoom in the Google Map
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), 100));
                }
            });
        }
    }

    /**
     * Formats to at most six decimals with US symbols, so the decimal point parses back in any
     * locale, then parses the text; e.g. 12.34567891 becomes 12.345679.
     */
    double roundSixDecimals(double d) {
        DecimalFormat sixDForm = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(sixDForm.format(d));
    }
}
