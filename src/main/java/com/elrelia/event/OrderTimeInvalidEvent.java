/*
 * Immutable event that wraps a single order, exposed through getOrder.
 */
package com.elrelia.event;

import com.elrelia.model.Order;

public class OrderTimeInvalidEvent {
    private final Order order;

    public OrderTimeInvalidEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
