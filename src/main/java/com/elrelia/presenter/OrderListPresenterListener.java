/*
 * View callbacks for the order list: open an order, toggle the empty placeholder, and rate
 * deliveries.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.PresenterListener;
import com.elrelia.model.Order;

public interface OrderListPresenterListener extends PresenterListener {
    void presentOrderDetails(Order order);
    void placeholderVisibilityChanged();
    void presentRateOrderDialog(RateOrderDialogPresenter presenter);
}
