/*
 * Contract for order list rows: bind an Order, plus first/last position flags.
 */
package com.elrelia.orders.views;

import com.wellavan.views.PositionAwareView;
import com.elrelia.model.Order;

public interface OrderListItemLayout extends PositionAwareView {
    void setOrder(Order order);
}
