/*
 * Callbacks an order-details presenter uses to drive its view. They cover presenting screens and
 * dialogs for confirmation, rating, success, basket, location, adding products, help articles,
 * live chat and email, plus dialling a number and keeping the screen on. The view is also told
 * about detail, error-message and validity changes, and when to dismiss. presentConfirmationDialog
 * receives the two-phase address check and confirmation presenter.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.DetailsPresenterListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.elrelia.model.Order;

public interface OrderDetailsPresenterListener extends DetailsPresenterListener {
    void presentConfirmationDialog(OrderConfirmationDialogPresenter presenter);
    void presentDialog(ActivityDialogPresenter presenter);
    void presentBasketDetails();
    void presentLocationDetails(Order order);
    void presentProductAdd(Order order, int category, int item);
    void presentHelpArticleList(Order order);
    void presentLiveChat(String orderId, String feedback, String createdAt);
    void presentEmailScreen(String subject, String message, String categoryId);
    void presentRateOrderDialog(RateOrderDialogPresenter presenter);
    void presentSuccessDialog(DialogPresenter presenter);
    void setKeepScreenOn(boolean keepScreenOn);
    void detailsChanged(boolean isNew);
    void dialNumber(String number);
    void errorMessageChanged(boolean visible, String message);
    void dismiss();
    void validityChanged(boolean valid);
}
