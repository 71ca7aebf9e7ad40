/*
 * Presents the on-offer products and prepends at most one synthetic banner row. Items are kept
 * when they are on offer under a positive parent category id, and they are sorted by their order
 * value. The banner is the new-customer offer while the basket holds an unexpired voucher matching
 * the configured new-customer code; otherwise it is the referral offer when the referral_shown
 * preference is true. Handlers for app upgrade, authentication and completed onboarding set that
 * preference, fetch or strip the new-customer voucher, and call performUpdates to rebuild the
 * list. Banner rows are recognised by identity and get their own cell types and selection
 * handling.
 */
package com.elrelia.presenter;

import com.google.common.base.Predicate;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;
import com.wellavan.service.PersistentStorage;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.event.OnBoardingCompleteEvent;
import com.elrelia.facade.VersionOne;
import com.elrelia.model.Account;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.Product;
import com.elrelia.model.Schedule;
import com.elrelia.model.Voucher;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.CategoryListProvider;
import com.elrelia.provider.ProductListProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@SuppressWarnings("HardCodedStringLiteral")
public class OfferListPresenter extends ProductListPresenter {
    /**
     * Cell type names that getItemType returns for the two synthetic banner rows.
     */
    public static final String OFFER_CELL = "OfferCell";
    public static final String REFERRAL_CELL = "ReferralCell";

    private final BasketDetailsProvider basket;
    private final ConfigurationProvider configProvider;

    /**
     * Preference key; a true value makes transformedContent show the referral banner when no
     * new-customer offer applies.
     */
    private static final String REFERRAL_SHOWN = "referral_shown";
    /**
     * Configuration key holding the voucher code treated as the new-customer offer.
     */
    private static final String NEW_CUSTOMER_VOUCHER = "new_customer_voucher_code";

    protected WeakListener<OfferListPresenterListener> listener;

    /**
     * Synthetic referral banner built from placeholder product data; its texts are localised on
     * every read, and getItemType and selectItem detect it by reference equality.
     */
    private final Product REFERRAL_OFFER = new Product(-1L, 1L, "", -1, null, null, "", "", "", "", "", "", "", DateTime.now(), "", Duration.standardHours(48), Schedule.ONCE, true, false, true, null, null, Collections.emptyMap()) {
        @Override
        public String getName() {
            return OfferListPresenter.this.localise("referral_banner_title");
        }

        @Override
        public String getDescription() {
            // The app name is fetched from the container at call time and substituted for the
            // app_name placeholder.
            return OfferListPresenter.this.localise("referral_banner_subtitle", "app_name", Container.obtain(CustomerAppConfigurationService.class).getAppName());
        }

        @Override
        public String getButtonText() {
            return OfferListPresenter.this.localise("referral_button_text");
        }
    };

    /**
     * Synthetic banner shown while the new-customer voucher sits in the basket.
     */
    private final Product NEW_CUSTOMER_OFFER = new Product(-2L, 1L, "", -2, null, null, "", "", "", "", "", "", "", DateTime.now(), "", Duration.standardHours(48), Schedule.ONCE, true, false, true, null, null, Collections.emptyMap()) {
        @Override
        public String getName() {
            return OfferListPresenter.this.localise("new_customer_offer_title");
        }

        @Override
        public String getDescription() {
            // Reads the basket voucher on every call, so it relies on the voucher being present,
            // which transformedContent checks before inserting this row. The Joda pattern gives
            // the hour with an AM/PM marker and then the full day name, for example 5PM Friday.
            return OfferListPresenter.this.localise("new_customer_offer_subtitle", "date", OfferListPresenter.this.basket.getContent().getVoucher().getExpiryDate().toString("ha EEEE"));
        }
    };

    /**
     * Storing false under referral_shown makes the rebuilt list drop the referral banner. The
     * listener is then asked to present a share alert whose title and message include the app
     * name.
     */
    public void hideReferralOffer() {
        storage.setBoolPreference(REFERRAL_SHOWN, false);
        performUpdates();

        final String appName = Container.obtain(CustomerAppConfigurationService.class).getAppName();
        listener.get().presentAlert(new Alert("share_appname", localise("share_appname", "app_name", appName), localise("olp_share_message", "app_name", appName)));
    }

    /**
     * Clears the basket voucher only when its code equals the configured new-customer code, and
     * reports whether it did; any other voucher stays in the basket.
     */
    private boolean hideNewCustomerOffer() {
        final Voucher voucher = basket.getContent().getVoucher();
        if(voucher != null && voucher.getCode().equals(configProvider.getStringSetting(NEW_CUSTOMER_VOUCHER))) {
            basket.setContent(Order.fromOrderWithVoucher(basket.getContent(), (Voucher)null));
            return true;
        } else {
            return false;
        }
    }

    @Inject
    OfferListPresenter(ProductListProvider productListProvider, CategoryListProvider categoryListProvider, AccountDetailsProvider accountDetailsProvider, BasketDetailsProvider basket, PersistentStorage storage, EventBus eventBus, ConfigurationProvider configProvider) {
        // The title is localised through the container because no instance member can be used
        // before super returns; the predicate and comparator defined below choose and sort the
        // offers.
        super(Container.obtain(LocalisationProvider.class).localise("oflp_title"),
                basket.getContent(), productListProvider, categoryListProvider, new OfferListDisplayablePredicate(), new DisplayableComparator(), storage, eventBus);
        this.basket = basket;
        this.configProvider = configProvider;

        // An account that already exists does not keep the new-customer voucher; it is stripped as
        // soon as the presenter is built.
        if(accountDetailsProvider.getContent().isExisting()) {
            hideNewCustomerOffer();
        }
    }

    /**
     * The cast requires the given listener to implement OfferListPresenterListener; the base class
     * keeps its own reference as well.
     */
    @Override
    public void setListener(final ProductListPresenterListener listener) {
        super.setListener(listener);
        this.listener = new WeakListener<>((OfferListPresenterListener)listener);
    }

    @Subscribe
    void appUpgraded(VersionOne event) {
        final Account accountDetails = Container.obtain(AccountDetailsProvider.class).getContent();
        if(!storage.containsPreference(REFERRAL_SHOWN)) {
            storage.setBoolPreference(REFERRAL_SHOWN, accountDetails.isExisting());
        }
    }

    @Subscribe
    void authenticationChanged(AuthenticationEvent event) {
        // Sign-in enables the referral banner and drops any new-customer voucher; signing out
        // changes nothing.
        if(event.isAuthenticated()) {
            storage.setBoolPreference(REFERRAL_SHOWN, true);

            // The list is refreshed whether or not the new-customer voucher was removed.
            hideNewCustomerOffer();
            performUpdates();
        }
    }

    @Subscribe
    void onboardingCompleted(OnBoardingCompleteEvent event) {
        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        // Requests the new-customer voucher only for a new account, with the code configured, and
        // with no voucher already in the basket. Every other case, as well as the request's
        // success or failure, still enables the referral banner and refreshes the list.
        if(!account.isExisting() && configProvider.hasConfigSetting(NEW_CUSTOMER_VOUCHER) && basket.getContent().getVoucher() == null) {
            basket.getVoucher(configProvider.getStringSetting(NEW_CUSTOMER_VOUCHER), DateTime.now(), new RequestListener<Voucher>() {
                @Override
                public void requestStarted(final Request request) {

                }

                @Override
                public void requestCompleted(final Voucher responseObject, final Request request) {
                    // Wraps the response with the configured code so that transformedContent can
                    // later match it against the new-customer setting.
                    basket.setContent(Order.fromOrderWithVoucher(basket.getContent(), new Voucher(responseObject, configProvider.getStringSetting(NEW_CUSTOMER_VOUCHER))));
                    storage.setBoolPreference(REFERRAL_SHOWN, true);
                    performUpdates();
                }

                @Override
                public void requestFailed(final RequestException requestException, final boolean retry, final Request request) {
                    storage.setBoolPreference(REFERRAL_SHOWN, true);
                    performUpdates();
                }
            });
        } else {
            storage.setBoolPreference(REFERRAL_SHOWN, true);
            performUpdates();
        }
    }

    @Override
    public String getItemType(final int section, final int row) {
        // Banner rows are compared by reference, so only these exact instances get the banner cell
        // types.
        final Displayable item = getItem(section, row);
        if(item == REFERRAL_OFFER) {
            return REFERRAL_CELL;
        }
        if (item == NEW_CUSTOMER_OFFER) {
            return OFFER_CELL;
        }
        return super.getItemType(section, row);
    }

    @Override
    public void selectItem(final int section, final int row) {
        final Displayable item = getItem(section, row);
        // Selecting the new-customer banner does nothing; only real items reach the base
        // selection.
        if (item == REFERRAL_OFFER) {
            listener.get().presentReferralDetails();
        } else if (item != NEW_CUSTOMER_OFFER) {
            super.selectItem(section, row);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Displayable> transformedContent(final List<Displayable> contents) {
        final Voucher voucher = basket.getContent().getVoucher();
        final List<Displayable> newCategories = new ArrayList<>(contents);

        // Drops one leading element whose id is 0 before a banner is inserted at the front.
        if(!newCategories.isEmpty() && newCategories.get(0).getId() == 0L) {
            newCategories.remove(0);
        }

        // The new-customer offer takes precedence; the referral banner appears only when that
        // voucher is absent, expired or has another code, and the preference is true. The base
        // transformation then runs over the adjusted list.
        if(voucher != null && !voucher.isExpired() && voucher.getCode().equals(configProvider.getStringSetting(NEW_CUSTOMER_VOUCHER))) {
            newCategories.add(0, NEW_CUSTOMER_OFFER);
        } else if(storage.getBoolPreference(REFERRAL_SHOWN, false)){
            newCategories.add(0, REFERRAL_OFFER);
        }

        return (List<Displayable>)super.transformedContent(newCategories);
    }

    private static class DisplayableComparator implements Comparator<Displayable> {
        @Override
        public int compare(final Displayable lhs, final Displayable rhs) {
            // Sorts ascending by getOrder; Integer.compare gives the sign without risking the
            // overflow of subtraction.
            return Integer.compare(lhs.getOrder(), rhs.getOrder());
        }
    }

    private static class OfferListDisplayablePredicate implements Predicate<Displayable> {
        @Override
        public boolean apply(final Displayable displayable) {
            // Keeps on-offer items whose parent category id is above zero; a zero or negative
            // parent excludes the item.
            return displayable.getParentCategoryId()>0 && displayable.isOnOffer();
        }
    }
}
