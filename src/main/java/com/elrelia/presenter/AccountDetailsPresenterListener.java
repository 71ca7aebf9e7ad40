/*
 * Callbacks the account presenter uses to report change and validity transitions, and to have the
 * UI open screens, dialogs, email, live chat and web pages.
 */
package com.elrelia.presenter;

public interface AccountDetailsPresenterListener extends RegistrationDetailsPresenterListener {
    void detailsChanged(boolean hasChanges);
    void validityChanged(boolean canBeCompleted);

    void presentReferralDetails();

    void presentHelpCategoryList();

    void presentSignInDialog();

    void presentRegistrationDetails();

    void reloadPresenter();

    void presentEmailComposer(String emailAddress, String body);

    void presentLiveChat(String name, String email, String mobile);

    void presentWebpage(String url);
}
