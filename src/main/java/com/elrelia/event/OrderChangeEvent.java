/*
 * Immutable event holding an order after a change, the order before it, and a related product.
 */
package com.elrelia.event;

import com.elrelia.model.Order;
import com.elrelia.model.Product;

public class OrderChangeEvent {
    private final Order newOrder;
    private final Order oldOrder;
    private final Product product;

    public OrderChangeEvent(Order newOrder, Order oldOrder, Product product) {
        this.newOrder = newOrder;
        this.oldOrder = oldOrder;
        this.product = product;
    }

    /**
     * Returns the new order despite the plain name; the previous one comes from getOldOrder.
     */
    public Order getOrder() {
        return newOrder;
    }

    public Order getOldOrder() {
        return oldOrder;
    }

    public Product getProduct() {
        return product;
    }
}
