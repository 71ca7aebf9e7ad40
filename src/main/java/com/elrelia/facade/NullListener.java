/*
 * No-op listener: one class implements BaseAppFacadeListener together with the presenter listener
 * interfaces for accounts, basket, categories, offers, orders, products, referrals, registration,
 * order rating, help articles and credit card fields, and gives every method an empty body. One
 * instance can therefore be handed to any of those presenters, and each call returns without
 * effect, keeps no state and may arrive in any order. The class is package-private, so only code
 * in com.elrelia.facade can create it.
 */
package com.elrelia.facade;

import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.service.NativePaymentDialogListener;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.presenter.AccountDetailsPresenterListener;
import com.elrelia.presenter.BasketBarPresenterListener;
import com.elrelia.presenter.BasketDetailsPresenterListener;
import com.elrelia.presenter.CategoryListPresenterListener;
import com.elrelia.presenter.OfferListPresenterListener;
import com.elrelia.presenter.OrderConfirmationDialogPresenter;
import com.elrelia.presenter.OrderDetailsPresenterListener;
import com.elrelia.presenter.OrderListPresenterListener;
import com.elrelia.presenter.ProductDetailPresenterListener;
import com.elrelia.presenter.ProductListPresenterListener;
import com.elrelia.presenter.RateOrderDialogPresenter;
import com.elrelia.presenter.RateOrderDialogPresenterListener;
import com.elrelia.presenter.ReferralDetailsPresenterListener;
import com.elrelia.presenter.RegistrationDetailsPresenterListener;
import com.elrelia.presenter.customercare.HelpArticleDetailPresenterListener;
import com.elrelia.presenter.customercare.HelpArticleListPresenterListener;
import com.elrelia.presenter.customercare.HelpCategoryListPresenterListener;
import com.elrelia.presenter.customercare.HelpListPresenterListener;
import com.elrelia.presenter.item.AddPaymentMethodListener;
import com.elrelia.presenter.item.CreditCardFieldItem;
import com.elrelia.presenter.item.CreditCardFieldItemListener;

/**
 * Any abstract method added to one of these interfaces needs an empty override here as well, or
 * this class stops compiling; a method with the same signature in several interfaces is satisfied
 * by one stub.
 */
class NullListener implements BaseAppFacadeListener, AccountDetailsPresenterListener, BasketDetailsPresenterListener, CategoryListPresenterListener, OfferListPresenterListener, OrderListPresenterListener, OrderDetailsPresenterListener, ProductListPresenterListener, ReferralDetailsPresenterListener, RegistrationDetailsPresenterListener, PresenterListener, RateOrderDialogPresenterListener, ProductDetailPresenterListener, BasketBarPresenterListener, HelpArticleDetailPresenterListener, HelpArticleListPresenterListener, HelpCategoryListPresenterListener, HelpListPresenterListener, CreditCardFieldItemListener {

    /**
     * The text is discarded and nothing reaches the clipboard.
     */
    @Override
    public void copyToClipboard(String text) {

    }

    @Override
    public void presentOfferList(Category category) {

    }

    @Override
    public void presentWebpage(String url) {

    }

    @Override
    public void presentFacebookPostComposer(String message, String link, String imageUrl, String title) {

    }

    @Override
    public void presentEmailComposer(String address, String subject) {

    }

    /**
     * Overloaded for a HelpCategory and an Order; both overloads ignore their argument.
     */
    @Override
    public void presentHelpArticleList(HelpCategory category) {

    }

    @Override
    public void presentHelpArticleList(Order order) {

    }

    @Override
    public void presentHelpArticleDetails(HelpArticle article, Order order) {

    }

    @Override
    public void dismissArticle() {

    }

    @Override
    public void presentHelpCategoryList() {

    }

    @Override
    public void presentTweetComposer(String message) {

    }

    /**
     * Does not close anything.
     */
    @Override
    public void dismiss() {

    }

    /**
     * The throwable and the showRetry flag are dropped, so no error or retry option is shown
     * through this listener.
     */
    @Override
    public void loadFailed(Throwable throwable, boolean showRetry, Presenter presenter) {

    }

    /**
     * loadCompleted and loadStarted both do nothing, so no loading indicator is toggled for the
     * given presenter.
     */
    @Override
    public void loadCompleted(Presenter presenter) {

    }

    @Override
    public void loadStarted(Presenter presenter) {

    }

    @Override
    public void presentSignInDialog() {

    }

    /**
     * The AddPaymentMethodListener is never called back, so a caller waiting on it receives no
     * result from here.
     */
    @Override
    public void presentAddPaymentMethod(AddPaymentMethodListener listener) {

    }

    @Override
    public void signInCompleted() {

    }

    @Override
    public void presentMessageComposer(String mobileNumber, String message) {

    }

    @Override
    public void presentRegistrationDetails() {

    }

    @Override
    public void presentWalkthrough() {

    }

    /**
     * The code is not stored anywhere.
     */
    @Override
    public void setReferralCode(String code) {

    }

    /**
     * The ContentUpdates are dropped, so no view is refreshed from them.
     */
    @Override
    public void contentUpdated(ContentUpdates contentUpdates, Presenter presenter) {

    }

    @Override
    public void validityChanged(boolean valid) {

    }

    @Override
    public void detailsChanged(boolean animated) {

    }

    @Override
    public void presentEmailScreen(String fromEmail, String toEmail, String subject) {

    }

    @Override
    public void dialNumber(String place) {

    }

    @Override
    public void presentAccountDetails() {

    }

    @Override
    public void updateSubmitButtons() {

    }

    @Override
    public void presentBasketDetails() {

    }

    @Override
    public void presentVoucherDialog(TextFieldDialogPresenter presenter) {

    }

    /**
     * Neither true nor false changes anything here.
     */
    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {

    }

    /**
     * No dialog appears and the NativePaymentDialogListener is never invoked, so the caller gets
     * no payment callback from this listener.
     */
    @Override
    public void presentNativePaymentDialog(Order order, NativePaymentDialogListener listener) {

    }

    @Override
    public void presentConfirmationDialog(OrderConfirmationDialogPresenter presenter) {

    }

    @Override
    public void presentTextFieldDialog(TextFieldDialogPresenter presenter) {

    }

    @Override
    public void presentRateOrderDialog(RateOrderDialogPresenter payload) {

    }

    @Override
    public void presentLocationDetails(Order order) {

    }

    @Override
    public void presentReferalsScreen() {

    }

    @Override
    public void launchAppUpdateProcess() {

    }

    @Override
    public void presentAppStoreReview() {

    }

    @Override
    public void presentAlert(Alert alert) {

    }

    @Override
    public void presentReferralDetails() {

    }

    /**
     * Overloaded with presentDialog(ActivityDialogPresenter) below; Java picks one by the
     * argument's compile-time type, and as both are empty the choice changes nothing.
     */
    @Override
    public void presentDialog(DialogPresenter presenter) {

    }

    @Override
    public void updateFooterButtons() {

    }

    @Override
    public void presentOrderList() {

    }

    @Override
    public void presentCategoryList() {

    }

    @Override
    public void presentBasketBar() {

    }

    /**
     * order, orderId and quantity are all ignored.
     */
    @Override
    public void presentProductAdd(Order order, int orderId, int quantity) {

    }

    /**
     * Dismissal is ignored too; since the present methods here show nothing, there is nothing for
     * this to close.
     */
    @Override
    public void dismissDialog(DialogPresenter presenter) {

    }

    /**
     * No-argument overload beside presentVoucherDialog(TextFieldDialogPresenter); both do nothing.
     */
    @Override
    public void presentVoucherDialog() {

    }

    @Override
    public void totalPriceChanged(boolean animated) {

    }

    @Override
    public void presentSuccessDialog(DialogPresenter presenter) {

    }

    @Override
    public void presentCategory(Category category) {

    }

    @Override
    public void presentProductList(Category category) {

    }

    @Override
    public void scrollToBottom() {

    }

    @Override
    public void presentProductDetails(Displayable displayable) {

    }

    @Override
    public void setSelectedIndex(int selectedIndex) {

    }

    /**
     * The credit card field setters ignore both the text and the CreditCardFieldItem, so no field
     * content changes.
     */
    @Override
    public void setPostcodeText(String postcodeText, CreditCardFieldItem item) {

    }

    @Override
    public void reloadPresenter() {

    }

    @Override
    public void setExpiryText(String expiryText, CreditCardFieldItem item) {

    }

    @Override
    public void setCardNumberText(String cardNumberText, CreditCardFieldItem item) {

    }

    @Override
    public void errorMessageChanged(boolean visible, String errorMsg) {

    }

    @Override
    public void presentProductSearchResults() {

    }

    @Override
    public void focusCVC(CreditCardFieldItem item) {

    }

    @Override
    public void focusPostcode(CreditCardFieldItem item) {

    }

    @Override
    public void setCVCText(String cvcText, CreditCardFieldItem item) {

    }

    /**
     * lastValidIndex is ignored, as in focusCardNumber, and focus never moves.
     */
    @Override
    public void focusExpiry(int lastValidIndex, CreditCardFieldItem item) {

    }

    @Override
    public void focusCardNumber(int lastValidIndex, CreditCardFieldItem item) {

    }

    /**
     * section, row and detailsPresenter are all ignored.
     */
    @Override
    public void focusItem(int section, int row, DetailsPresenter detailsPresenter) {

    }

    /**
     * Takes a teamId, a displayName and an email, much like presentLiveChat below; none of them is
     * used.
     */
    @Override
    public void showChatClient(String teamId, String displayName, String email) {

    }

    /**
     * The pattern and patternLength are not applied to any field.
     */
    @Override
    public void reconfigureCVCField(String pattern, int patternLength, CreditCardFieldItem item) {

    }

    /**
     * Both flags are ignored and no loading state is tracked.
     */
    @Override
    public void loadingStateChanged(boolean secureComplete, boolean cardFound, CreditCardFieldItem item) {

    }

    @Override
    public void cardInputEditable(boolean editable, CreditCardFieldItem item) {

    }

    @Override
    public void titleChanged() {

    }

    @Override
    public void subtitleChanged() {

    }

    @Override
    public void presentActivityDialog(ActivityDialogPresenter presenter) {

    }

    @Override
    public void presentCodeEntryDialog(TextFieldDialogPresenter presenter) {

    }

    @Override
    public void presentLiveChat(String teamId, String displayName, String visitorMetaData) {

    }

    @Override
    public void presentOrderDetails(Order order) {

    }

    @Override
    public void replaceWithOrderList() {

    }

    @Override
    public void openAppReview() {

    }

    @Override
    public void stateChanged(DialogPresenter presenter) {

    }

    /**
     * No timer is scheduled, so the duration has no effect and the presenter is never dismissed by
     * this listener.
     */
    @Override
    public void dismissAfterDelay(double duration, DialogPresenter presenter) {

    }

    @Override
    public void presentContactOptionsDialog(ActivityDialogPresenter presenter) {

    }

    @Override
    public void presentDialog(ActivityDialogPresenter presenter) {

    }

    @Override
    public void placeholderVisibilityChanged() {

    }

    /**
     * The containsLiveOrders flag is ignored.
     */
    @Override
    public void liveOrderStatusChanged(boolean containsLiveOrders) {

    }
}
