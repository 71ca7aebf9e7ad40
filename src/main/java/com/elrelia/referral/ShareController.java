/*
 * Lists the actions a share screen provides: copying a referral code, opening registration, a
 * code-entry dialog, and a composer for each share channel, plus checks for two external apps.
 * ShareActivity implements these with system intents and dialogs.
 */
package com.elrelia.referral;

import com.wellavan.presenter.dialog.TextFieldDialogPresenter;

public interface ShareController {

	void presentRegistrationDetails();

	void copyToClipboard(String referralCode);

	void presentFacebookComposer(String facebookPost, String shareUrl, String shareTitle, String shareDescription);

	void onCopyToClipboard(String referralCode);

	boolean isTwitterAvailable();

	boolean isFacebookAvailable();

	void presentCodeEntryDialog(TextFieldDialogPresenter textFieldDialogPresenter);

	void presentMessageComposer(String referralSMS, String contactPhoneNumber);
	void presentEmailComposer(String referralSubject, String referralBody);
	void presentTweetComposer(String referralTweet);
	void presentAppStoreReview();

}
