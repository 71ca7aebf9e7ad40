/*
 * Callbacks through which a details presenter asks its listener to show a dialog or alert, or to
 * focus an item.
 */
package com.wellavan.presenter;

import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.Alert;

public interface DetailsPresenterListener extends PresenterListener {

	void presentDialog(ActivityDialogPresenter dialogPresenter);

	void presentAlert(Alert alert);

	void focusItem(int item, int section, DetailsPresenter presenter);

}
