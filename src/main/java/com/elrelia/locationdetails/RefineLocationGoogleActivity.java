/*
 * Hosts the refine-location map for an Order passed in the launch intent, and serves as the
 * controller's callbacks target. onCreate builds the controller with the presenter for that order,
 * or logs and finishes when the order is missing. Lifecycle calls are forwarded to the controller.
 * Alerts show as dialogs, dismissal goes through back navigation, and a granted fine-location
 * permission turns on the map's location layer.
 */
package com.elrelia.locationdetails;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.wellavan.ioc.Container;
import com.wellavan.service.LoggingService;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.permission.ActivityPermissionsResolver;
import com.elrelia.common.permission.BaseOnPermissionsResolvedCallback;
import com.elrelia.common.utils.AppLog;
import com.elrelia.locationdetails.view.LocationDetailsGoogleViewHolder;
import com.elrelia.model.Order;

public class RefineLocationGoogleActivity extends ElreliaActivity implements RefineLocationCallbacks {

    /**
     * The intent extra key written by newInstance and read back by getOrder.
     */
    private static final String PAYLOAD_ORDER = "order";
    @LayoutRes
    private static final int LAYOUT_RES = R.layout.activity_location_details_google;

    private RefineLocationController controller;

    /**
     * Stores the Order as a Serializable extra, which matches the cast in getOrder.
     */
    public static Intent newInstance(@NonNull Context context, @NonNull Order order) {
        Intent intent = new Intent(context, RefineLocationGoogleActivity.class);
        intent.putExtra(PAYLOAD_ORDER, order);
        return intent;
    }

    // ************************************************************************
    // RefineLocationCallbacks METHODS
    // ************************************************************************

    @Override
    public void presentAlertDialog(String title, String description) {
        // Skips the dialog when the screen is already closing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(description)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    @Override
    public void onDismiss() {
        // Closes through the normal back handling.
        onBackPressed();
    }

    @Override
    public void checkForFineLocationPermission() {
        // Only the granted outcome is handled; if permission is refused, the location layer stays
        // off.
        new ActivityPermissionsResolver()
                .askForFineLocationPermission(this, new BaseOnPermissionsResolvedCallback() {
                    @Override
                    public void onGranted(String permission) {
                        controller.enableMapLocation();
                    }
                });
    }

    // ************************************************************************
    // ACTIVITY LIFECYCLE METHODS
    // ************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_RES);
        final Order order = getOrder();
        if (order != null) {
            AppLog.d("Initialising " + getClass().getSimpleName());
            // The presenter for this order comes from the application facade. The controller sets
            // up the views and starts loading the map straight away.
            controller = new RefineLocationController(new LocationDetailsGoogleViewHolder(this), ElreliaApplication.getAppFacade().getLocationDetailsPresenter(order), savedInstanceState);
        } else {
            AppLog.e("Exiting as we have no order");
            // The missing order is also reported through the container's LoggingService before the
            // screen finishes.
            Container.obtain(LoggingService.class).log("ERROR", "Null order for " + getClass().getSimpleName());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is not created when the activity finishes early without an order
        if (controller != null) {
            controller.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity as the target, so the controller's alerts, dismissals and
        // permission checks reach it.
        controller.onResume(this);
    }

    @Nullable
    private Order getOrder() {
        // Returns null when there is no intent, no extras or no order key; otherwise casts the
        // serializable extra to Order.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey(PAYLOAD_ORDER)) {
            return null;
        }
        return (Order) getIntent().getSerializableExtra(PAYLOAD_ORDER);
    }

}
