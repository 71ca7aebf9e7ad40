/*
 * Callbacks from the basket bar presenter to its view: screens and dialogs to present, and notices
 * that the title, subtitle or total price changed.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;

public interface BasketBarPresenterListener {

	void presentRegistrationDetails();

	void presentBasketDetails();
	
	void presentTextFieldDialog(TextFieldDialogPresenter presenter);

	void presentActivityDialog(ActivityDialogPresenter presenter);

	void totalPriceChanged(boolean increased);

	void subtitleChanged();

	void titleChanged();
}
