/*
 * Binds an Order to a list row showing its images, status texts, totals, a four-step progress bar,
 * a state icon and a map pinned at the order's address. onFinishInflate looks up the child views,
 * gets the typeface and logging services from Container, and creates the MapView. setOrder then
 * fills the views and requests the map asynchronously; the map callback places one marker and
 * centres the camera. MapView needs its lifecycle forwarded, so the host must call onResume,
 * onPause and onDestroy, and the map callback also calls onResume itself. Taps on the view, the
 * map or the marker all reach the one optional OnMapClickListener.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellavan.ioc.Container;
import com.wellavan.service.LoggingService;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.jakewharton.rxbinding2.view.RxView;
import com.elrelia.R;
import com.elrelia.model.Order;

public class ActiveOrderListItemLayout extends FrameLayout implements OrderListItemLayout {

    @LayoutRes
    private static final int LAYOUT_RES = R.layout.list_item_active_order;

    /**
     * Camera zoom used when centring on the order address in initMap.
     */
    private static final int DEFAULT_MAP_ZOOM_LEVEL = 14;

    private RoundedImagesStackView imageStackView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView priceView;
    private TextView numberOfItemsView;
    private ProgressView progressView;
    private MapView mapView;
    /**
     * Marker added by the latest initMap, kept so the next bind can remove it; without this a
     * reused row would keep pins from earlier orders.
     */
    private Marker marker;
    private TextIconView stateIconView;

    private HPTypeface typeface;
    private LoggingService logger;

    /**
     * Position flags set by the list through the OrderListItemLayout contract; this class only
     * stores and returns them.
     */
    private boolean isFirst;
    private boolean isLast;

    @Nullable
    private OnMapClickListener onMapClickListener;

    public interface OnMapClickListener {
        void onMapClicked();
    }

    public ActiveOrderListItemLayout(Context context) {
        super(context);
    }

    public ActiveOrderListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActiveOrderListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the parent for layout params but does not attach the view, leaving the caller to add
     * it.
     */
    public static View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(LAYOUT_RES, parent, false);

        return view;
    }

    public void setOnMapClickListener(@Nullable OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    @Override
    public void setOrder(Order order) {
        // A null order is logged and ignored, so the row keeps showing whatever it was last bound
        // to.
        if (order == null) {
            logger.log("ERROR", "Attempted to set null order to " + getClass().getSimpleName());
            return;
        }

        imageStackView.setImages(order);
        titleView.setText(order.getStatusTitle());
        subtitleView.setText(order.getStatusSubtitle());
        numberOfItemsView.setText(order.getFormattedTotalItemQuantity());
        priceView.setText(order.getFormattedTotalPrice());

        progressView.setStatus(order.getState());

        stateIconView.setOrder(order);

        // Removes the previous order's pin at once, because the new pin is only added when
        // getMapAsync calls back, which can be after this method returns.
        clearMapMarker();

        mapView.getMapAsync(googleMap -> initMap(googleMap, order));
    }

    /**
     * Forwards the host's pause to the MapView. It is skipped in the editor preview, and any
     * exception from the map is logged instead of thrown.
     */
    public void onPause() {
        if (isInEditMode()) {
            return;
        }

        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.logException(e);
            }
        }
    }

    public void onResume() {
        if (isInEditMode()) {
            return;
        }

        try {
            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.logException(e);
            }
        }
    }

    /**
     * Same guards as onPause; forwards the destroy step so the MapView can release its resources.
     */
    public void onDestroy() {
        if (isInEditMode()) {
            return;
        }

        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.logException(e);
            }
        }
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public boolean isFirst() {
        return isFirst;
    }

    @Override
    public void setFirst(boolean first) {
        isFirst = first;
    }

    @Override
    public void setLast(boolean last) {
        isLast = last;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageStackView = (RoundedImagesStackView) findViewById(R.id.order_images);
        titleView = (TextView) findViewById(R.id.basket_title);
        subtitleView = (TextView) findViewById(R.id.basket_message);
        priceView = (TextView) findViewById(R.id.basket_item_price);
        numberOfItemsView = (TextView) findViewById(R.id.number_of_items);
        progressView = (ProgressView) findViewById(R.id.progress);
        stateIconView = (TextIconView) findViewById(R.id.state_icon_view);
        mapView = (MapView) findViewById(R.id.map);

        // Services come from Container only outside the editor preview, so fonts, map creation and
        // click wiring below are skipped there while the view lookups above still run.
        if (isInEditMode()) {
            return;
        }

        typeface = Container.obtain(HPTypeface.class);
        logger = Container.obtain(LoggingService.class);

        typeface.setRegularFontOn(titleView, subtitleView, priceView);
        numberOfItemsView.setTypeface(typeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_MEDIUM));

        // The MapView must get onCreate before getMapAsync is used; null means no saved state is
        // restored.
        mapView.onCreate(null);
        // Clicks on the MapView's own view are forwarded to the listener as well as clicks inside
        // the map.
        RxView.clicks(mapView)
                .subscribe(ig -> onMapClicked());
    }

    private void initMap(GoogleMap googleMap, Order order) {
        if (googleMap == null) {
            logger.log("ERROR", "Google Map null on initialisation");
            return;
        }

        if (order == null) {
            logger.log("ERROR", "Attempted to initialise Google Map with null order");
            return;
        }

        // Removes any pin left by an earlier callback, so only this order's pin remains.
        clearMapMarker();

        // Coordinates come from the order's address; for example latitude 51.5 and longitude -0.12
        // centre the camera there at zoom 14.
        LatLng location = new LatLng(order.getAddress().getLatitude(), order.getAddress().getLongitude());

        marker = googleMap.addMarker(new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.customer_pin)));

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(location)
                .zoom(DEFAULT_MAP_ZOOM_LEVEL).build()));

        googleMap.setOnMapClickListener(latLng -> onMapClicked());
        // Returning false keeps the map's default marker behaviour after notifying the listener.
        googleMap.setOnMarkerClickListener(marker -> {
            onMapClicked();
            return false;
        });

        // Resumes the map once it is set up, so a map bound while the host is already resumed
        // starts rendering without waiting for the host's next onResume.
        onResume();
    }

    private void onMapClicked() {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClicked();
        }
    }

    private void clearMapMarker() {
        if (marker != null) {
            marker.remove();
        }
    }
}
