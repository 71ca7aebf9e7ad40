/*
 * Coordinates the app's entry points and the UI. Launch, URL and push entry points decide between
 * the onboarding walkthrough and the category list, then route into openURL and
 * notificationReceived. Those parse key/value options and ask the registered listener to present
 * screens. Presenters and providers come from the Container, most built with the merchant of the
 * current basket. Event bus handlers react to authentication, sign-out, live order status and
 * order items that need confirmation. The sign-in and voucher dialogs are dialog presenter
 * subclasses that drive account and basket requests. The loginPopupEnabled flag, shared by the
 * sign-in dialog and the sign-out handler, suppresses the signed-out popup while a sign-in request
 * runs, and the launch entry points end by recording open statistics in persistent storage.
 */
package com.elrelia.facade;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.wellavan.event.ShakeEvent;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.facade.AppFacade;
import com.wellavan.facade.AppVersion;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenterListener;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.PushNotificationService;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.event.LiveOrderStatusChanged;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.event.OnBoardingCompleteEvent;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Merchant;
import com.elrelia.model.Order;
import com.elrelia.model.OrderItem;
import com.elrelia.model.Voucher;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.presenter.AccountDetailsPresenter;
import com.elrelia.presenter.BasketBarPresenter;
import com.elrelia.presenter.BasketDetailsPresenter;
import com.elrelia.presenter.CategoryListPresenter;
import com.elrelia.presenter.LocationDetailsPresenter;
import com.elrelia.presenter.OfferListPresenter;
import com.elrelia.presenter.OnboardingPresenter;
import com.elrelia.presenter.OrderDetailsPresenter;
import com.elrelia.presenter.OrderListPresenter;
import com.elrelia.presenter.ProductAddPresenter;
import com.elrelia.presenter.ProductDetailPresenter;
import com.elrelia.presenter.ProductListPresenter;
import com.elrelia.presenter.ProductSearchPresenter;
import com.elrelia.presenter.ReferralDetailsPresenter;
import com.elrelia.presenter.RegistrationDetailsPresenter;
import com.elrelia.presenter.customercare.HelpArticleDetailPresenter;
import com.elrelia.presenter.customercare.HelpArticleListPresenter;
import com.elrelia.presenter.customercare.HelpCategoryListPresenter;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.CategoryListProvider;
import com.elrelia.provider.OrderDetailsProvider;
import com.elrelia.provider.OrderListProvider;
import com.elrelia.provider.ProductListProvider;
import com.elrelia.provider.QuestionListProvider;
import com.elrelia.provider.customercare.HelpCategoryListProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ocpsoft.prettytime.PrettyTime;

public class BaseAppFacade extends AppFacade {

    /**
     * Returned by getVersion, so this is the AppVersion type the base AppFacade is given for this
     * app.
     */
    public static final Class<? extends AppVersion> VERSION_CLASS = VersionSeven.class;

    /**
     * Storage key of the onboarding flag. showOnBoarding reads it with a false default, so a fresh
     * install shows the walkthrough until walkthroughCompleted stores true.
     */
    public static final String WALKTHROUGH_SHOWN = "walkthrough_shown";

    /**
     * Starts at the epoch so the first sign-out always passes the ten second throttle in the
     * SignOutEvent handler; each time the popup is due, it moves to now.
     */
    private DateTime signedOutMessageLastShown = new DateTime(0);

    /**
     * False only while a sign-in dialog request is running (see setLoginInProgress), so a
     * SignOutEvent arriving mid sign-in does not stack the signed-out popup over the sign-in
     * dialog.
     */
    private boolean loginPopupEnabled = true;
    protected final AnalyticsService analyticsService;
    protected final PushNotificationService notificationService;
    protected final RequestFactory requestFactory;

    /**
     * Hands the shared services to AppFacade and keeps the analytics and push services. It then
     * binds a default-locale PrettyTime and a UTC formatter into the Container, which
     * VoucherDialogPresenter injection and the date parsing in notificationReceived rely on, so
     * this constructor must run before either is used.
     */
    @Inject
    protected BaseAppFacade(RequestFactory requestFactory, DeviceInformation deviceInformation, PushNotificationService notificationService,
                            RunLoopScheduler runLoopScheduler, PersistentStorage storage, AnalyticsService analyticsService ) {
        super(requestFactory, deviceInformation, runLoopScheduler, storage);
        this.analyticsService = analyticsService;
        this.notificationService = notificationService;

        this.requestFactory = Container.obtain(RequestFactory.class);
        requestFactory.setDefaultTimeout(15);

        Container.bind(PrettyTime.class, new PrettyTime(Locale.getDefault()));
        // Fixed to UTC and Locale.US so a 'date' option in a link or push parses the same way
        // whatever the device's zone or locale.
        Container.bind(DateTimeFormatter.class, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC).withLocale(Locale.US));

    }

    /**
     * Drops the cached OrderListProvider binding and obtains it again at once, so later Container
     * users get an instance created after the account changed rather than the one from the
     * previous account.
     */
    @Subscribe void authenticationChanged(AuthenticationEvent notification) {
        Container.unbind(OrderListProvider.class);
        Container.obtain(OrderListProvider.class);
    }

    /**
     * Unbinds the order list without recreating it, then throttles the popup.
     * plusSeconds(10).isBeforeNow means a second SignOutEvent within ten seconds of the last one
     * that passed is ignored. The timestamp is updated even when loginPopupEnabled is false, so a
     * suppressed popup still starts a new ten second window.
     */
    @Subscribe
    void authenticationChanged(SignOutEvent notification) {
        Container.unbind(OrderListProvider.class);

        if(signedOutMessageLastShown.plusSeconds(10).isBeforeNow()) {
            signedOutMessageLastShown = DateTime.now();

            // Not shown while a sign in is in progress
            if(loginPopupEnabled) {
                listener.get().presentDialog(getSignedOutErrorDialogPresenter());
            }
        }
    }

    /**
     * Clears the localisation cache whenever a VersionFive event is published, so strings cached
     * before it are not reused.
     */
    @Subscribe void appUpgraded(VersionFive localisation) {
        Container.obtain(LocalisationProvider.class).clearCache();
    }

    /**
     * There is no static instance field; what comes back is whatever the Container holds for
     * BaseAppFacade.
     */
    public static BaseAppFacade getInstance() {
        return Container.obtain(BaseAppFacade.class);
    }

    @Override
    protected Class<? extends AppVersion> getVersion() {
        return BaseAppFacade.VERSION_CLASS;
    }

    /**
     * Wrapper holding the UI listener that every present call goes through via get(). The static
     * block below registers NullListener with WeakListener through setNullListener.
     */
    protected WeakListener<BaseAppFacadeListener> listener = new WeakListener<>();

    static {
        WeakListener.setNullListener(new NullListener());
    }

    /**
     * The listener goes to AppFacade too, and the weak wrapper is replaced, so later presentations
     * reach the new listener.
     */
    public void setListener(BaseAppFacadeListener listener) {
        super.setListener(listener);
        this.listener = new WeakListener<>(listener);
    }

    /**
     * Obtains AccountDetailsProvider before any screen is shown. A launch carrying
     * OPEN_URL_ENV_KEY is delegated to appLaunchedWithURL. Otherwise, once onboarding is done, the
     * order list is pushed over the category list when live orders exist; if none are live, only
     * the category list is shown. On the URL path appEnteredForeground runs both inside
     * appLaunchedWithURL and at the end here.
     */
    @Override
    public void appLaunched(Map<String, String> options) {
        super.appLaunched(options);

        Container.obtain(AccountDetailsProvider.class);
        if(options.containsKey(OPEN_URL_ENV_KEY)) {
            appLaunchedWithURL(options.get(OPEN_URL_ENV_KEY));
        } else {
            if(!showOnBoarding()) {
                // Return to the homepage
                if (Container.obtain(OrderListProvider.class).containsLiveOrders()) {
                    // Category list first, then the order list, so the order list is presented
                    // after the home screen.
                    listener.get().presentCategoryList();
                    listener.get().presentOrderList();
                    analyticsService.tagScreen("Order Status");
                } else {
                    listener.get().presentCategoryList();
                    analyticsService.tagScreen("Category List");
                }
            }
        }

        appEnteredForeground();
    }

    public void appLaunchedWithURL(String url) {
        if(!showOnBoarding()) {
            // Return to the homepage
            listener.get().presentCategoryList();
            openURL(url);
        } else if(url.contains("://signin") || url.contains("://open?voucher=")) {
            openURL(url);
        }
        appEnteredForeground();
    }

    /**
     * Applies the same gate as appLaunchedWithURL to push payloads: during onboarding, only a
     * payload with a 'voucher' key reaches notificationReceived.
     */
    public void appLaunchedWithNotification(Map<String, String> options) {
        if(!showOnBoarding()) {
            // Return to the homepage
            listener.get().presentCategoryList();

            notificationReceived(options);
        } else if(options.containsKey("voucher")) {
            notificationReceived(options);
        }

        appEnteredForeground();
    }

    /**
     * Has side effects as well as answering. With the flag unset it presents the walkthrough, tags
     * analytics and returns true. Otherwise it asks BasketBarPresenter to present the basket bar
     * when necessary and returns false. Analytics exceptions are only logged, so they cannot stop
     * the walkthrough from showing.
     */
    private boolean showOnBoarding() {
        if(!storage.getBoolPreference(WALKTHROUGH_SHOWN, false)) {
            listener.get().presentWalkthrough();
            try {
                analyticsService.tagScreen("Walkthrough");
                analyticsService.tagEvent("OB Start Screen");
            } catch (Exception e) {
                Container.obtain(LoggingService.class).logException(e);
            }
            return true;
        } else {
            Container.obtain(BasketBarPresenter.class).presentWhenNecessary(() -> listener.get().presentBasketBar());
            return false;
        }
    }

    /**
     * Also called after a successful sign-in from either sign-in dialog. 'OB Completed' is tagged
     * only on the first completion, because the flag is checked before it is stored. Then the
     * category list is shown, the offer presenter created, OnBoardingCompleteEvent published and
     * the basket bar offered.
     */
    public void walkthroughCompleted() {
        if(!storage.getBoolPreference(WALKTHROUGH_SHOWN, false)) {
            try {
                analyticsService.tagEvent("OB Completed");
            } catch (Exception e) {
                Container.obtain(LoggingService.class).logException(e);
            }
        }
        storage.setBoolPreference(WALKTHROUGH_SHOWN, true);
        listener.get().presentCategoryList();
        // The offer list subscribes to this event, so it must exist before the list screen opens.
        getOfferListPresenter();
        eventBus.publish(new OnBoardingCompleteEvent());
        Container.obtain(BasketBarPresenter.class).presentWhenNecessary(
                new Runnable() { public void run() { listener.get().presentBasketBar(); } });
    }

    //------------------------------------------------------------------------------------
    // Creating and updating presenters
    //------------------------------------------------------------------------------------

    public void orderListSelected() {
        // Each of these tab handlers presents its screen, then tags the matching analytics screen
        // name.
        listener.get().presentOrderList();
        analyticsService.tagScreen("Order Status");
    }

    public void accountSelected() {
        listener.get().presentAccountDetails();
        analyticsService.tagScreen("Account Details");
    }


    /**
     * Like the other merchant-based getters below, it reads the merchant from the current basket
     * and passes the Container's category and product providers obtained for that merchant.
     * Argument order differs per presenter: here category then product, while OfferListPresenter
     * takes product then category.
     */
    public CategoryListPresenter getCategoryListPresenter() {
        Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();
        return Container.obtain(CategoryListPresenter.class,
                Container.obtain(CategoryListProvider.class, merchant),
                Container.obtain(ProductListProvider.class, merchant)
        );
    }

    public OfferListPresenter getOfferListPresenter() {
        Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();
        return Container.obtain(OfferListPresenter.class,
                Container.obtain(ProductListProvider.class, merchant),
                Container.obtain(CategoryListProvider.class, merchant));
    }

    /**
     * Same providers as the offer list, with the chosen category passed as the first argument.
     */
    public ProductListPresenter getProductListPresenter(Category category) {
        Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();
        return Container.obtain(ProductListPresenter.class,
                category,
                Container.obtain(ProductListProvider.class, merchant),
                Container.obtain(CategoryListProvider.class, merchant));
    }


    public ProductSearchPresenter getProductSearchPresenter() {
        Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();
        return ((ProductSearchPresenter) Container.obtain(
                ProductSearchPresenter.class, Container.obtain(ProductListProvider.class, merchant)));
    }

    /**
     * Uses the order's own merchant, not the basket's. For an order with an id above zero, both
     * providers are unsubscribed from MerchantChangeEvent, so they no longer receive basket
     * merchant changes. An order with id 0 or less keeps its providers subscribed.
     */
    public ProductAddPresenter getProductAddPresenter(Order order) {
        CategoryListProvider categoryListProvider = Container.obtain(CategoryListProvider.class, order.getMerchant());
        ProductListProvider productListProvider = Container.obtain(ProductListProvider.class, order.getMerchant());
        if(order.getId() > 0) {
            eventBus.unsubscribe(categoryListProvider, MerchantChangeEvent.class);
            eventBus.unsubscribe(productListProvider, MerchantChangeEvent.class);
        }
        return Container.obtain(ProductAddPresenter.class, order, categoryListProvider, productListProvider);
    }

    public LocationDetailsPresenter getLocationDetailsPresenter(Order order) {
        return Container.obtain(LocationDetailsPresenter.class, order);
    }

    /**
     * Creates a fresh presenter on every call with the Container's provider, unlike
     * getHelpCategoryListPresenter, which returns what the Container holds.
     */
    public HelpCategoryListPresenter getNewHelpCategoryListPresenter() {
        return new HelpCategoryListPresenter(Container.obtain(HelpCategoryListProvider.class));
    }

    public HelpCategoryListPresenter getHelpCategoryListPresenter() {
        return Container.obtain(HelpCategoryListPresenter.class);
    }

    public HelpArticleDetailPresenter getHelpArticleDetailPresenter(Order order, HelpArticle article) {
        return Container.obtain(HelpArticleDetailPresenter.class, order, article);
    }

    public HelpArticleListPresenter getHelpArticleListPresenter(Order order) {
        HelpCategoryListProvider helpCategoryListProvider = Container.obtain(HelpCategoryListProvider.class);
        // Help tied to an order uses the provider's "YOUR_LAST_ORDER" category and passes the
        // order alongside it.
        return Container.obtain(HelpArticleListPresenter.class, helpCategoryListProvider.getHelpCategory("YOUR_LAST_ORDER"), order);
    }

    public HelpArticleListPresenter getHelpArticleListPresenter(HelpCategory category) {
        // Browsing a category has no order, so null fills the order argument.
        return Container.obtain(HelpArticleListPresenter.class, category, null);
    }

    public OrderListPresenter getOrderListPresenter() {
        return Container.obtain(OrderListPresenter.class);
    }

    public OrderDetailsPresenter getOrderDetailsPresenter(Order order) {
        // The order is first wrapped in a provider by OrderDetailsProvider.forOrder, and the
        // presenter is obtained with that provider.
        return Container.obtain(OrderDetailsPresenter.class, OrderDetailsProvider.forOrder(order));
    }

    public BasketBarPresenter getBasketBarPresenter() {
        return Container.obtain(BasketBarPresenter.class);
    }

    public BasketDetailsPresenter getBasketDetailsPresenter() {
        return Container.obtain(BasketDetailsPresenter.class);
    }

    public AccountDetailsPresenter getAccountDetailsPresenter() {
        return Container.obtain(AccountDetailsPresenter.class);
    }

    public RegistrationDetailsPresenter getRegistrationDetailsPresenter() {
        return Container.obtain(RegistrationDetailsPresenter.class);
    }

    public ReferralDetailsPresenter getReferralDetailsPresenter() {
        return Container.obtain(ReferralDetailsPresenter.class);
    }

    public ProductDetailPresenter getProductDetailPresenter(Displayable displayable) {
        // Passes the displayable's name, a question provider built from both the displayable and
        // the merchant, the basket provider itself, and the merchant's product and category
        // providers.
        Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();
        return Container.obtain(ProductDetailPresenter.class,
                displayable.getName(),
                Container.obtain(QuestionListProvider.class, displayable, merchant),
                Container.obtain(BasketDetailsProvider.class),
                Container.obtain(ProductListProvider.class, merchant),
                Container.obtain(CategoryListProvider.class, merchant));
    }

    public OnboardingPresenter getOnboardingPresenter() {
        return Container.obtain(OnboardingPresenter.class);
    }

    //------------------------------------------------------------------------------------
    // Sign in presenters
    //------------------------------------------------------------------------------------

    public ActivityDialogPresenter getSignedOutErrorDialogPresenter() {
        // Whichever action index is chosen, the signed-out dialog is followed by the sign-in
        // dialog being presented.
        return new ActivityDialogPresenter(3, localise("signin_dialog_signed_out_title"),
                localise("signin_dialog_please_sign_in_message"), localise("signin_dialog_sign_in_button_label")) {
            @Override
            public void actionSelected(int index) {
                BaseAppFacade.this.listener.get().presentDialog(getSignInDialogPresenter());
            }
        };
    }

    /**
     * Two-step sign-in. First the typed text is kept as email and sent to recoverAccount. When
     * that returns an account id while the keyboard type is still 8, the dialog switches to a
     * password step. There, non-empty text calls retrieveAccount with the id and password, and
     * empty text calls recoverAccount again with true, matching the forgot-password label. Request
     * start, failure and completion toggle loginPopupEnabled through setLoginInProgress.
     */
    public TextFieldDialogPresenter getSignInDialogPresenter() {
        return new TextFieldDialogPresenter<Number>("C",
                localise("signin_dialog_title"), localise("signin_dialog_message"), localise("continue_button_label"),
                localise("signin_dialog_progress_title"), localise("signin_dialog_failure_title"),
                8) {

            // Null until the first request returns an id. Once set, setText, sendRequest and
            // actionSelected all behave as the password step.
            private Number accountId;
            // Only written while accountId is null, so it keeps the first-step text through the
            // password step for recoverAccount.
            private String email;

            @Override
            public void actionSelected(int index) {
                // With an id known and style 2, the action resets the dialog to the password step
                // instead of running the default action.
                if(this.accountId != null && getStyle() == 2) {
                    setText("");
                    setTextTraits(1024);
                    setKeyboardType(1);
                    updateState(4, BaseAppFacade.this.localise("signin_dialog_enter_password"), "",
                            BaseAppFacade.this.localise("signin_dialog_sign_in_button_label"));
                } else {
                    super.actionSelected(index);
                }
            }

            @Override
            protected void sendRequest() {
                AccountDetailsProvider provider = Container.obtain(AccountDetailsProvider.class);
                // For example, with accountId 42 and text "pw", retrieveAccount("42", "pw", "",
                // this) is called. With accountId 42 and empty text, recoverAccount(email, true,
                // this) is called. Before any id, recoverAccount(email, false, this) is called.
                if(accountId != null && !getText().isEmpty()) {
                    provider.retrieveAccount(accountId.toString(), getText(), "", this);
                } else {
                    provider.recoverAccount(email, accountId != null, this);
                }
            }

            @Override
            public void setText(String text) {
                // Password step: the button label is replaced only when the text switches between
                // empty and non-empty. For example, "" to "a" relabels it to sign in and "a" to ""
                // back to forgot password, while "a" to "ab" only sets the text. The early return
                // keeps the text from being set twice.
                if(this.accountId == null) {
                    this.email = text;
                } else if(getText().isEmpty() != text.isEmpty()) {
                    super.setText(text);
                    setState(getTitle(), getMessage(),
                            Lists.newArrayList(text.isEmpty() ? BaseAppFacade.this.localise("signin_dialog_forgot_password_button") :
                                    BaseAppFacade.this.localise("signin_dialog_sign_in_button_label")));
                    return;
                }
                super.setText(text);
            }

            @Override
            public void requestStarted(Request request) {
                super.requestStarted(request);
                // Marks sign-in as running after the superclass has handled the start, which hides
                // the signed-out popup until the request ends.
                setLoginInProgress(true);
            }

            @Override
            public void requestFailed(RequestException error, boolean isObsolete, Request request) {
                // Re-enabled before the superclass handles the failure, so a sign-out arriving
                // during failure handling can show its popup again.
                setLoginInProgress(false);
                super.requestFailed(error, isObsolete, request);
            }

            @Override
            public void requestCompleted(Number response, Request request) {
                // Three outcomes. An id returned while the keyboard type is still 8 is stored and
                // the dialog moves to the password step. With trait 1024 and non-empty text,
                // sign-in has succeeded: onboarding is finished and the listener told. Anything
                // else, such as a recovery request, shows the check-inbox message.
                setLoginInProgress(false);
                if(getKeyboardType() == 8 && response != null) {
                    accountId = response;

                    setText("");
                    setTextTraits(1024);
                    setKeyboardType(1);
                    updateState(4, BaseAppFacade.this.localise("signin_dialog_enter_password"), "",
                            BaseAppFacade.this.localise("signin_dialog_forgot_password_button"));

                } else if(hasTextTrait(1024) && !getText().isEmpty()) {

                    super.requestCompleted(response, request);

                    walkthroughCompleted();
                    BaseAppFacade.this.listener.get().signInCompleted();

                } else {
                    updateState(3,
                            BaseAppFacade.this.localise("signin_dialog_check_inbox_title"),
                            BaseAppFacade.this.localise("signin_dialog_check_inbox_message"), null);
                }
            }

            @Override
            public boolean isBackButtonShown() {
                // This dialog always reports that no back button is shown.
                return false;
            }
        };
    }

    /**
     * loginPopupEnabled is the inverse of the argument, so it is true whenever no sign-in request
     * is running.
     */
    private void setLoginInProgress(boolean inProgress) {
        loginPopupEnabled = !inProgress;
    }

    //------------------------------------------------------------------------------------
    // Incoming message events
    //------------------------------------------------------------------------------------


    public boolean openURL(String url) {
        try {

            // A URL with no '?' gives an empty map, which notificationReceived reports as
            // unhandled unless the URL is a sign-in link.
            CharSequence queryString = url.contains("?") ? url.trim()
                    .substring(url.trim().indexOf('?') + 1) : "";
            final Map<String, String> parameters = queryString.length() > 0 ? Splitter.on('&')
                    .trimResults().withKeyValueSeparator("=").split(queryString) : Collections
                    .<String, String> emptyMap();

            if(url.contains("://signin")) {

                listener.get().presentDialog(new RequestDialogPresenter<Number>(
                        localise("open_url_signin_title"), localise("open_url_signin_failure_title")) {
                    @Override
                    protected void sendRequest() {
                        // Signs in with the link's id, token and expiry values; a missing key
                        // passes null for that argument.
                        Container.obtain(AccountDetailsProvider.class).retrieveAccount(
                                parameters.get("id"), parameters.get("token"), parameters.get("expiry"), this);
                    }

                    @Override
                    protected void requestDidComplete(Number response) {
                        walkthroughCompleted();
                        BaseAppFacade.this.listener.get().signInCompleted();
                    }
                });

                return true;
            } else {
                // Any URL that is not a sign-in link is treated exactly like a push payload, so
                // links and notifications share one set of keys.
                return notificationReceived(parameters);
            }

        } catch (IllegalArgumentException e) {
            Container.obtain(LoggingService.class).logException(new Exception("Unknown url scheme received: " + url));

            return false;
        }
    }

    public boolean notificationReceived(Map<String, String> options) {
        // Dispatches on the first match in this order: 'voucher', 'category', 'order', then the
        // value of 'screen'. Returns true when a branch handles the payload. It returns false for
        // unknown payloads and for 'active_orders' when nothing is live. Direct callers such as
        // appLaunchedWithNotification get parse exceptions thrown, since only openURL catches
        // them.
        LoggingService loggingService = Container.obtain(LoggingService.class);

        if(options.containsKey("voucher")) {

            String dateString = options.get("date");

            // With no 'date', the voucher is checked as of now. Otherwise the value must match the
            // UTC "yyyy-MM-dd HH:mm:ss" formatter bound in the constructor.
            applyVoucher(options.get("voucher"), dateString == null ? DateTime.now() :
                    Container.obtain(DateTimeFormatter.class).parseDateTime(dateString), null);

        } else if(options.containsKey("category")) {

            CategoryListProvider categoryListProvider = Container.obtain(CategoryListProvider.class,
                    Container.obtain(BasketDetailsProvider.class).getContent().getMerchant());
            // The category is looked up in the basket merchant's list; a negative index skips
            // presentation but the payload still counts as handled.
            int categoryIndex = categoryListProvider.indexOfCategory(Long.parseLong(options.get("category")));

            if(categoryIndex >= 0) {
                Category category = categoryListProvider.getContent().get(categoryIndex);
                // A category whose parent id is above zero opens as product details. A top-level
                // one opens as a category and is also selected in the category list presenter.
                if(category.getParentCategoryId() > 0) {
                    listener.get().presentProductDetails(category);
                } else {
                    CategoryListPresenter categoryListPresenter = getCategoryListPresenter();
                    listener.get().presentCategory(category);
                    categoryListPresenter.setSelectedCategory(category);
                }
            }

        } else if(options.containsKey("order")) {
            loggingService.log("DEBUG","BaseAppFacade#notificiationReceived - got an order id of: " + options.get("order"));
            // Resolved through the OrderListProvider; an unknown id leaves the screen unchanged
            // but still returns true.
            Order order = getOrder(Long.parseLong(options.get("order")));
            //If we get a specific order, make sure we present it.
            if(order != null) {
                loggingService.log("DEBUG", "BaseAppFacade#notificiationReceived - got an order so call presentOrderDetails with: " + order);
                // Order list first, then the details, so the details screen is presented after the
                // list.
                listener.get().presentOrderList();
                listener.get().presentOrderDetails(order);
            } else {
                // didn't get an order, so don't do anything.
                loggingService.log("DEBUG", "BaseAppFacade#notificiationReceived - got an order id but there is not order");
            }

        } else if("referral".equals(options.get("screen"))) {

            listener.get().presentReferralDetails();

        } else if("account".equals(options.get("screen"))) {

            listener.get().presentAccountDetails();

        } else if("registration".equals(options.get("screen"))) {

            listener.get().presentRegistrationDetails();

        } else if("basket".equals(options.get("screen"))) {

            listener.get().presentBasketDetails();

        } else if("active_orders".equals(options.get("screen"))) {

            OrderListProvider orderListProvider = Container.obtain(OrderListProvider.class);
            // With nothing live, the payload is reported as unhandled instead of opening an empty
            // view.
            if(!orderListProvider.containsLiveOrders()) {
                return false;
            }

            List<Order> orders = orderListProvider.getContent();
            // Only the first two entries are checked. For example, [live, delivered] opens the
            // first order's details, while [live, live] opens the list.
            if((orders.size() > 1 && orders.get(1).isLive())) {
                listener.get().presentOrderList();
            } else {
                loggingService.log("DEBUG", "BaseAppFacade#notificationReceived - received an active_orders payload, and there appears to be only 1 order and that is active");
                loggingService.log("DEBUG", "BaseAppFacade#notificationReceived - presenting that order");
                listener.get().presentOrderDetails(orders.get(0));
            }

        } else {

            return false;
        }

        return true;
    }

    private Order getOrder(long orderId) {
        OrderListProvider orderListProvider = Container.obtain(OrderListProvider.class);
        return orderListProvider.getOrder(orderId);
    }

    //------------------------------------------------------------------------------------
    // User interaction events
    //------------------------------------------------------------------------------------

    public void signInSelected() {
        listener.get().presentSignInDialog();
    }


    @Subscribe void shakeDetected(ShakeEvent event) {
        // Forwards to the public method so a detected shake and a direct call behave the same.
        shakeDetected();
    }

    public void shakeDetected() {
        // No code and no callback, so the dialog waits for the user to type a code.
        applyVoucher(null, null);
    }

    //------------------------------------------------------------------------------------
    // Voucher handling
    //------------------------------------------------------------------------------------

    public static final String OPEN_URL_ENV_KEY = "OPEN_URL_ENV_KEY";

    public void applyVoucher(String voucher, VoucherApplicationListener listener) {
        // The public entry checks the voucher as of now; the private overload takes an explicit
        // date, which notificationReceived passes from a payload.
        applyVoucher(voucher, DateTime.now(), listener);
    }

    private void applyVoucher(String voucher, DateTime date, VoucherApplicationListener listener) {
        // The Container supplies the code, date and callback, and the constructor injects the
        // rest. The parameter named listener shadows the field, so the facade's UI listener is
        // reached through this.listener.
        VoucherDialogPresenter voucherDialogPresenter = Container.obtain(
                VoucherDialogPresenter.class, voucher, date, listener);
        this.listener.get().presentVoucherDialog(voucherDialogPresenter);
    }

    /**
     * Checks a voucher code through the basket provider and, on success, stores a new basket order
     * carrying that voucher. A code given up front, from a link or push, is submitted as soon as a
     * dialog listener is attached; with no code, the user types one and presses the button.
     */
    private static class VoucherDialogPresenter extends TextFieldDialogPresenter<Voucher> {

        private final LocalisationProvider localiser;
        private final PrettyTime prettyTime;
        private final BasketDetailsProvider provider;
        private final AnalyticsService analyticsService;
        private final DateTime date;
        private final VoucherApplicationListener voucherApplicationListener;
        /**
         * Code most recently submitted, kept for the analytics attributes; sendRequest overwrites
         * it from the text field each time.
         */
        private String voucherCode;

        @Inject public VoucherDialogPresenter(String voucher, DateTime date, VoucherApplicationListener listener, PrettyTime prettyTime,
                                              BasketDetailsProvider provider, AnalyticsService analyticsService, LocalisationProvider localiser) {
            // The title depends on whether the current basket already carries a voucher.
            super("4",
                    provider.getContent().getVoucher() == null ? localiser.localise("voucher_dialog_title_no_voucher") :
                            localiser.localise("voucher_dialog_title_with_voucher"),
                    localiser.localise("voucher_dialog_message"), localiser.localise("voucher_dialog_button_label"),
                    localiser.localise("voucher_dialog_progress_title"), localiser.localise("voucher_dialog_failure_title"));

            setText(voucher);
            this.voucherCode = voucher;

            this.date = date;
            this.prettyTime = prettyTime;
            this.provider = provider;
            this.analyticsService = analyticsService;
            this.voucherApplicationListener = listener;
            this.localiser = localiser;
        }

        @Override
        public void setListener(DialogPresenterListener listener) {
            super.setListener(listener);

            // A non-null starting code is submitted immediately, so a link-driven dialog goes
            // straight to progress, while a shake's null code waits for input.
            if(getText() != null) {
                actionSelected(0);
            }
        }

        @Override
        protected void sendRequest() {
            this.voucherCode = getText();
            provider.getVoucher(getText(), date, this);
        }

        @Override
        public void actionSelected(int index) {
            // Style 3 closes the dialog and style 2 defers to the default action. Any other style
            // submits the code, then switches to the progress state with a cancel label.
            if(getStyle() == 3) {
                dismiss();
            } else if(getStyle() == 2) {
                super.actionSelected(index);
            } else {
                sendRequest();
                updateState(1, localiser.localise("voucher_dialog_progress_title"), null,
                        localiser.localise("dialog_cancel_button_label"));
            }
        }

        @Override
        public void requestFailed(RequestException error, boolean isObsolete, Request request) {
            // Superclass failure handling runs first; the analytics tag then records the code and
            // error message, and analytics errors are only logged.
            super.requestFailed(error, isObsolete, request);
            try {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("Voucher", voucherCode);
                attributes.put("Message", error.getMessage());
                analyticsService.tagEvent("Voucher Entered", attributes);
            } catch (Exception e) {
                Container.obtain(LoggingService.class).logException(e);
            }
        }

        @Override
        public void requestCompleted(Voucher response, Request request) {
            this.response = response;

            // Builds a new basket order from the current one, wrapping the returned voucher with
            // the typed code. The voucher's default product is added at its default quantity only
            // when its quantity is 0, so an amount the user already chose is kept.
            Order order = Order.fromOrderWithVoucher(provider.getContent(), new Voucher(response, getText()));

            if(response.getProduct() != null && order.getItemQuantity(response.getProduct()) == 0) {
                // If there is a default product, and it is not already in the order, add it.
                order = order.setItemQuantity(response.getDefaultQuantity(),response.getProduct());
            }
            provider.setContent(order);

            // For example, with an expiry ten days away, expiry minus 30 days is already past, so
            // the expiry message with PrettyTime's relative text is shown and the user closes it
            // with OK. With an expiry 40 days away, or none, the applied message shows and the
            // dialog closes after 2.0.
            if(response.getExpiryDate() != null && response.getExpiryDate().minusDays(30).isBeforeNow()) {
                // If the voucher is expiring in the next 30 days, warn the user.
                updateState(3, response.getText(), localiser.localise("voucher_dialog_voucher_expired_message", "expiry_text",
                        prettyTime.format(response.getExpiryDate().toLocalDateTime().toDate())), localiser.localise("dialog_ok_button_label"));
            } else {
                updateState(3, response.getText(),
                        localiser.localise("voucher_dialog_voucher_applied_message"), null);
                dismissAfterDelay(2.0);
            }
        }

        @Override
        protected void requestDidComplete(Voucher response) {
            // The callback is optional; it is null for shake-triggered and payload-triggered
            // dialogs.
            if (voucherApplicationListener != null) {
                voucherApplicationListener.voucherApplied();
            }
            try {
                // Unlike the failure path, the success tag carries only the code, with no message
                // attribute.
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("Voucher", voucherCode);
                analyticsService.tagEvent("Voucher Entered", attributes);
            } catch (Exception e) {
                Container.obtain(LoggingService.class).logException(e);
            }

        }
    }

    @Subscribe void liveOrderStatusChanged(LiveOrderStatusChanged notification) {
        // The live-order flag from the event is passed straight to the listener.
        listener.get().liveOrderStatusChanged(notification.containsLiveOrders());
    }


    @Subscribe void orderUpdated(final OrderChangeEvent orderChangeEvent) {
        // Only changes tied to a specific product are examined; other order changes are ignored.
        if(orderChangeEvent.getProduct() == null) {
            return;
        }

        // Captured as final because the dialog's callbacks below use it both as the base order and
        // as the previous order of the events they publish.
        final Order order = orderChangeEvent.getOrder();

        //noinspection ConstantConditions
        final EventBus eventBus = Container.obtain(EventBus.class);

        // Look up the order item for the changed product
        final OrderItem item = orderChangeEvent.getOrder().getItem(orderChangeEvent.getProduct());

        // A dialog is shown only when the product's item in the new order requires confirmation.
        // Each event published from the dialog comes back to this handler, which shows another
        // dialog only if the item still requires confirmation.
        if(item != null && item.requiresConfirmation()) {

            // The item requires confirmation, so ask the user.
            listener.get().presentDialog(new ActivityDialogPresenter(2,
                    localise("confirmation_dialog_title"), item.getProduct().getConfirmationMessage(),
                    localise("dialog_yes_button_label")) {
                @Override
                public void actionSelected(int index) {

                    // Confirming publishes a copy of the order with the item marked confirmed.
                    final Order confirmedOrder = order.setItemConfirmation(true, item.getProduct());
                    eventBus.publish(new OrderChangeEvent(confirmedOrder, order, item.getProduct()));

                    dismissAfterDelay(1.0);
                }

                @Override
                public void closeDialog() {
                    super.closeDialog();

                    // Closing publishes a copy of the order with that product's quantity set to 0.
                    final Order depletedOrder = order.setItemQuantity(0, item.getProduct());
                    eventBus.publish(new OrderChangeEvent(depletedOrder, order, item.getProduct()));
                }
            });
        }
    }

    //------------------------------------------------------------------------------------
    // Statistics
    //------------------------------------------------------------------------------------

    public void appEnteredForeground() {
        // Records the first open only once, and reads the previous last-open time before
        // overwriting it, so the event reports the prior visit. For example, on the third launch
        // the count becomes 3 and 'Last App Open' is the date of the second. On the very first
        // launch lastOpen is 0, so 'Last App Open' is left out while 'First Visit' is today.
        if(!storage.containsPreference("app_open_first")) {
            storage.setLongPreference("app_open_first", System.currentTimeMillis());
        }

        long lastOpen = storage.getLongPreference("app_open_last", 0);
        storage.setLongPreference("app_open_last", System.currentTimeMillis());

        long firstOpen = storage.getLongPreference("app_open_first", 0);
        int count = storage.getIntPreference("app_open_count", 0) + 1;
        storage.setIntPreference("app_open_count", count);

        // Analytics exceptions are only logged, so the launch and URL paths that end here keep
        // working after the counters are stored.
        try {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("No of App Open", count);
            if(lastOpen != 0) {
                attributes.put("Last App Open", new LocalDate(lastOpen));
            }
            attributes.put("First Visit", new LocalDate(firstOpen));
            analyticsService.tagEvent("App Open", attributes);
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }
}
