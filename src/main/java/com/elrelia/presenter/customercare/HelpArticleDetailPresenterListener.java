/*
 * Callbacks a help-article detail view implements so its presenter can refresh the submit buttons,
 * open related screens such as live chat or email, show dialogs and dismiss the article.
 */
package com.elrelia.presenter.customercare;

import com.wellavan.presenter.DetailsPresenterListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;

public interface HelpArticleDetailPresenterListener extends DetailsPresenterListener {
    void updateSubmitButtons();

    void presentReferalsScreen();

    void presentVoucherDialog();

    void presentOrderList();

    void presentLiveChat(String fullName, String email, String mobile);

    void presentEmailScreen( String support_email_address, String csdp_support_email_body, String csdp_support_email_title );

    void dismissArticle();

    @Override
    void presentDialog(ActivityDialogPresenter dialog);

}
