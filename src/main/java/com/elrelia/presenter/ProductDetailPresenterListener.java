/*
 * Adds to PresenterListener the view callbacks for showing a dialog and for opening a chat client
 * with user details.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;

public interface ProductDetailPresenterListener extends PresenterListener {
    void presentDialog(ActivityDialogPresenter dialog);
    void showChatClient(String userName, String email, String contact);
}
