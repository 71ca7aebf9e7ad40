/*
 * Callbacks every help list needs for the contact-us flow: showing the options dialog, then
 * starting live chat or an email.
 */
package com.elrelia.presenter.customercare;

import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;

public interface HelpListPresenterListener extends PresenterListener {
    void presentContactOptionsDialog(ActivityDialogPresenter activityDialogPresenter);

    void presentLiveChat(String fullName, String email, String mobile);

    void presentEmailScreen(String mail, String body, String title);
}
