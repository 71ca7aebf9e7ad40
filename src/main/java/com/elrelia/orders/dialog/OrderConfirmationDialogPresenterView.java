/*
 * Binds an order-confirmation dialog presenter to its view by handing the context and presenter
 * straight to the shared request-dialog view base.
 */
package com.elrelia.orders.dialog;

import android.content.Context;

import com.wellavan.dialogs.RequestDialogPresenterView;
import com.wellavan.presenter.dialog.RequestDialogPresenter;

public class OrderConfirmationDialogPresenterView<T extends RequestDialogPresenter> extends RequestDialogPresenterView {

	public OrderConfirmationDialogPresenterView(Context modelContext, RequestDialogPresenter orderDialogPresenter) {
		super(modelContext, orderDialogPresenter);
	}
}
