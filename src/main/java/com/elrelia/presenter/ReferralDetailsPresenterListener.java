/*
 * Callbacks the referral presenter makes on its view: showing the referral code, copying text to
 * the clipboard, and opening registration, the code-entry dialog, a store review or one of the
 * prefilled share composers.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.dialog.TextFieldDialogPresenter;

public interface ReferralDetailsPresenterListener {
    void setReferralCode(final String referralCode);

    void presentRegistrationDetails();

    void presentCodeEntryDialog(final TextFieldDialogPresenter dialog);

    void copyToClipboard(final String text);

    void presentFacebookPostComposer(String message, String link, String linkName, String linkCaption);

    void presentTweetComposer(String message);

    void presentMessageComposer(String body, String link);

    void presentAppStoreReview();

    void presentEmailComposer(String subject, String body);
}
