/*
 * Immutable event carrying one flag, whether live orders are present, read through
 * containsLiveOrders.
 */
package com.elrelia.event;

public class LiveOrderStatusChanged {
    private final boolean containsLiveOrders;

    public LiveOrderStatusChanged(boolean containsLiveOrders) {
        this.containsLiveOrders = containsLiveOrders;
    }

    public boolean containsLiveOrders() {
        return containsLiveOrders;
    }
}
