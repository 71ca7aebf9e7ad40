/*
 * Vertical list of orders that relays its host's resume, pause and destroy calls to the active
 * order rows. Each constructor falls back to a linear layout manager when none is set. Each
 * lifecycle method walks the children currently attached and skips any that are not
 * ActiveOrderListItemLayout.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical list of orders that forwards the host's lifecycle calls to the active order rows, whose
 * maps need them.
 */
public class OrderRecyclerView extends RecyclerView {

    public OrderRecyclerView(@NonNull final Context context) {
        super(context);
        init();
    }

    public OrderRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A layout manager given in XML is kept.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    public void onResume() {
        // Only attached child views are reached; rows that were scrolled off and recycled, or not
        // yet bound, get no call.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActiveOrderListItemLayout) {
                ((ActiveOrderListItemLayout) child).onResume();
            }
        }
    }

    public void onPause() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActiveOrderListItemLayout) {
                ((ActiveOrderListItemLayout) child).onPause();
            }
        }
    }

    /**
     * Like the other two, this reaches only attached rows, and the host has to call it itself,
     * since these are plain public methods.
     */
    public void onDestroy() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActiveOrderListItemLayout) {
                ((ActiveOrderListItemLayout) child).onDestroy();
            }
        }
    }
}
