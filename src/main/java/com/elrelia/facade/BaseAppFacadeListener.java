/*
 * Callback interface extending AppFacadeListener with requests to show this app's screens and
 * dialogs: sign-in and registration, walkthrough, account and referral details, vouchers, orders,
 * categories, the basket and product details, plus a live-order flag. Implementations decide how
 * each request is shown, while NullListener answers every one of them with a no-op.
 */
package com.elrelia.facade;

import com.wellavan.facade.AppFacadeListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;

public interface BaseAppFacadeListener extends AppFacadeListener {
    void presentSignInDialog();
    void signInCompleted();
    void presentRegistrationDetails();
    void presentWalkthrough();
    void presentAccountDetails();
    void presentVoucherDialog(TextFieldDialogPresenter presenter);
    void presentReferralDetails();
    void presentOrderList();
    void presentCategoryList();
    void presentBasketBar();
    void presentBasketDetails();
    void presentCategory(Category category);
    void presentProductDetails(Displayable displayable);
    void presentOrderDetails(Order order);
    void liveOrderStatusChanged(boolean containsLiveOrders);
    void presentDialog(ActivityDialogPresenter presenter);
}
