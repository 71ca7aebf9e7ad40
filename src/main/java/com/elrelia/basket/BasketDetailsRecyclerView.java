/*
 * Holds at most one map field layout registered by the list and passes resume, pause, destroy and
 * coordinate updates to it, doing nothing until one is registered. Registering a new layout
 * releases the old one's location service and resumes the new one straight away.
 */
package com.elrelia.basket;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.elrelia.common.fields.MapFieldLayout;
import com.elrelia.common.recycler.MapLayoutContainer;
import com.elrelia.common.views.CustomerDetailsRecyclerView;

/**
 * Customer details recycler view that hosts a {@link MapFieldLayout} and forwards lifecycle calls to it
 */
public class BasketDetailsRecyclerView extends CustomerDetailsRecyclerView implements MapLayoutContainer {

    private MapFieldLayout mapFieldLayout;

    public BasketDetailsRecyclerView(@NonNull final Context context) {
        super(context);
    }

    public BasketDetailsRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public BasketDetailsRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onResume() {
        if (mapFieldLayout == null) {
            return;
        }
        mapFieldLayout.onResume();
    }

    @Override
    public void onPause() {
        if (mapFieldLayout == null) {
            return;
        }
        mapFieldLayout.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapFieldLayout == null) {
            return;
        }
        mapFieldLayout.onDestroy();
    }

    @Override
    public void setLatLng(double lat, double lng) {
        if (mapFieldLayout == null) {
            return;
        }
        mapFieldLayout.setLatLng(lat, lng);
    }

    @Override
    public void registerMapView(MapFieldLayout mapFieldLayout) {
        // The previous layout's location service is cleaned before it is dropped; this happens
        // even when the same layout is registered again.
        if (this.mapFieldLayout != null) {
            this.mapFieldLayout.cleanLocationService();
            this.mapFieldLayout = null;
        }
        this.mapFieldLayout = mapFieldLayout;
        // Resumed immediately, so a layout registered while the screen is already active starts
        // without waiting for the next onResume.
        onResume();
    }

    @Override
    public boolean hasMapView() {
        return mapFieldLayout != null;
    }

    @Override
    public MapFieldLayout getMapView() {
        return mapFieldLayout;
    }
}
