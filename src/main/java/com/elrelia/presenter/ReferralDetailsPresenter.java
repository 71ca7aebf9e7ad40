/*
 * Supplies localised texts, share messages and the referral code for a referral screen, and passes
 * user actions on to a ReferralDetailsPresenterListener held through a WeakListener. Action
 * methods reach the view through listener.get(), so they rely on setListener having been called
 * first. Each share action reads the account again from AccountDetailsProvider via Container. The
 * merchant used to format amounts is captured once, at construction. The @Subscribe handlers drop
 * this class's Container binding on authentication, sign-out and merchant changes. A completed
 * registration pushes the referral code to the view and attaches a provider listener that keeps
 * the code current.
 */
package com.elrelia.presenter;

import com.google.common.collect.ImmutableMap;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.LoggingService;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.event.RegistrationCompleteEvent;
import com.elrelia.facade.VersionOne;
import com.elrelia.model.Account;
import com.elrelia.model.Merchant;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class ReferralDetailsPresenter {

    private final EventBus              eventBus;
    private final LocalisationProvider  localisation;
    private final AnalyticsService      analyticsService;
    private final DeviceInformation     deviceInformation;
    private final ConfigurationProvider configProvider;

    private final CustomerAppConfigurationService appConfigurationService;
    /**
     * Read once in the constructor, so later changes to the setting have no effect on this
     * instance. It also picks the analytics channel in tweetOrAppStoreReferralSent.
     */
    private final boolean                         showAppStoreReview;
    /**
     * Starts as an empty wrapper and is replaced in setListener. Every call to the view goes
     * through get() on whichever wrapper is current.
     */
    private       WeakListener<ReferralDetailsPresenterListener> listener = new WeakListener<>();
    /**
     * Taken from the basket at construction and never reassigned. A merchant change unbinds the
     * presenter instead of updating this field.
     */
    private Merchant merchant;
    /**
     * Stays null until the first registrationCompleted call that is not a dismissal. The null
     * check there keeps a single provider listener per instance.
     */
    private ProviderListener<Account> accountListener;

    @Inject
    ReferralDetailsPresenter(final AnalyticsService analyticsService, final LocalisationProvider localisation,
                             final EventBus eventBus, final DeviceInformation deviceInformation,
                             final BasketDetailsProvider basketDetailsProvider,
                             final CustomerAppConfigurationService appConfigurationService,
                             final ConfigurationProvider configProvider) {
        this.analyticsService = analyticsService;
        this.localisation = localisation;
        this.eventBus = eventBus;
        this.deviceInformation = deviceInformation;
        // The merchant is read now, so basketDetailsProvider must already have content when the
        // container builds this presenter.
        this.merchant = basketDetailsProvider.getContent().getMerchant();
        this.appConfigurationService = appConfigurationService;
        this.configProvider = configProvider;
        // When the setting is absent, the default of true applies.
        this.showAppStoreReview = configProvider.getBooleanSetting("app_store_referral_only", true);
    }

    @Subscribe
    void authenticationChanged(final AuthenticationEvent event) {
        // On an authentication change the class binding is dropped, so the next lookup cannot
        // reuse a presenter holding the old merchant or listener.
        Container.unbind(this.getClass());
    }

    @Subscribe
    void authenticationChanged(final SignOutEvent event) {
        Container.unbind(this.getClass());
    }

    @Subscribe
    void appUpgraded(final VersionOne event) {
        // The account provider is looked up on demand rather than injected.
        final AccountDetailsProvider accountProvider = Container.obtain(AccountDetailsProvider.class);

        // A reload is requested only when the account has no referral code yet. Accounts that
        // already have one are left untouched.
        if (accountProvider.getContent().getReferralCode().isEmpty()) {
            accountProvider.reload(true);
        }
    }

    @Subscribe
    void merchantChanged(final MerchantChangeEvent event) {
        Container.unbind(this.getClass());
    }

    public void setListener(final ReferralDetailsPresenterListener listener) {
        // Clears any RegistrationCompleteEvent subscription left from an earlier registerSelected,
        // before the new view is installed.
        eventBus.unsubscribe(this, RegistrationCompleteEvent.class);
        this.listener = new WeakListener<>(listener);

        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();

        // An existing account goes straight through the completion path with a non-dismiss event.
        // That pushes the current code and attaches the account listener, and then the code is set
        // once more directly.
        if (account.isExisting()) {
            registrationCompleted(new RegistrationCompleteEvent(false));
            this.listener.get().setReferralCode(account.getReferralCode());
        }

        // Analytics is fetched from Container here, even though the same service type was injected
        // into analyticsService.
        Container.obtain(AnalyticsService.class).tagEvent("Referral Open");
    }

    /**
     * Fills the app_name placeholder of the title template with the configured app name.
     */
    public String getShareTitle() {
        return localisation.localise("share_app_screen_title",
                                     "app_name",
                                     appConfigurationService.getAppName());
    }

    public String getTapToCustomiseText() {
        return localisation.localise("rdp_tap_to_customise");
    }

    public String getTitle() {
        return localisation.localise("referral_title");
    }

    public String getDescription() {
        // The referral_as_percentage flag (default false) picks the format for both amounts. With
        // false, give and receive go through formatWithCurrencySymbol(…, false). With true, both
        // go through formatAsPercentage. The same template key and placeholders are used either
        // way.
        if (!this.configProvider.getBooleanSetting("referral_as_percentage", false)) {
            return localisation.localise("referral_description",
                                         "give_referral_amount",
                                         merchant.formatWithCurrencySymbol(this.configProvider.getBigDecimalSetting("give_referral_amount"),
                                                                           false),
                                         "receive_referral_amount",
                                         merchant.formatWithCurrencySymbol(this.configProvider.getBigDecimalSetting("receive_referral_amount"),
                                                                           false));
        } else {
            return localisation.localise("referral_description",
                                         "give_referral_amount",
                                         merchant.formatAsPercentage(this.configProvider.getBigDecimalSetting("give_referral_amount")),
                                         "receive_referral_amount",
                                         merchant.formatAsPercentage(this.configProvider.getBigDecimalSetting("receive_referral_amount")));
        }
    }

    public String getRegisterButtonTitle() {
        return localisation.localise("referral_register_button");
    }

    public String getReferralCodeCopiedText() {
        return localisation.localise("rdp_referral_code_copied");
    }

    public String getCancelButtonText() {
        return localisation.localise("cancel");
    }

    public String getCloseButtonText() {
        return localisation.localise("close");
    }

    public String getBackButtonText() {
        return localisation.localise("back");
    }

    public String getCopyText() {
        return localisation.localise("copy");
    }

    /**
     * Returns the value captured at construction, not a fresh config read.
     */
    public boolean showAppStoreReview() {
        return showAppStoreReview;
    }

    public String getFacebookTitle() {
        return localisation.localise("facebook_share_title");
    }

    public String getAppStoreTitle() {
        return localisation.localise("app_store_share_title");
    }

    public String getPlayStoreTitle() {
        return localisation.localise("play_store_share_title");
    }

    public String getTwitterTitle() {
        return localisation.localise("twitter_share_title");
    }

    public String getEmailTitle() {
        return localisation.localise("email_share_title");
    }

    public String getMessagingTitle() {
        return localisation.localise("messaging_share_title");
    }

    /**
     * Icon glyph strings, returned verbatim by the three getters below.
     */
    private static String AMAZON_APP_STORE_ICON = "\uE005";
    private static String IOS_APP_STORE_ICON    = "\uE006";
    private static String ANDROID_APP_STORE_ICON = "\uE007";

    public String getIosAppStoreIcon() {
        return IOS_APP_STORE_ICON;
    }

    public String getAndroidPlayStoreIcon() {
        return ANDROID_APP_STORE_ICON;
    }

    public String getAmazonAppStoreIcon() {return AMAZON_APP_STORE_ICON;}

    /**
     * Opens a text-field dialog for changing the referral code. The anonymous subclass supplies
     * the request, the completion handling and the action handling, and the localised strings are
     * fixed when the dialog is built. The provider is captured here so sendRequest can use it
     * later.
     */
    public void customiseSelected() {

        final AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);

        this.listener.get()
                     .presentCodeEntryDialog(new TextFieldDialogPresenter<Account>(2,
                                                                                   ",",
                                                                                   localisation.localise("rdp_customise_code_title"),
                                                                                   localisation.localise("referral_old_will_be_replaced"),
                                                                                   localisation.localise("continue_button_label"),
                                                                                   localisation.localise("referral_changing"),
                                                                                   localisation.localise("referral_change_impossible")) {
                         @Override
                         protected void sendRequest() {
                             // Reads the account at the moment the request is sent, not when the
                             // dialog opened.
                             final Account account = accountDetailsProvider.getContent();

                             // Rebuilds the account from the current content. It copies the
                             // existing fields, puts the dialog's entered text in its slot, the
                             // current time in another, and nulls in three others, then commits
                             // it. The dialog itself is passed as the second argument.
                             accountDetailsProvider.commitContent(new Account(account.getId(),
                                                                              account.getFirstName(),
                                                                              account.getLastName(),
                                                                              account.getEmail(),
                                                                              account.getMobileNumber(),
                                                                              account.getDateOfBirth(),
                                                                              account.isMale(),
                                                                              account.getStripeToken(),
                                                                              account.getCardNumberSuffix(),
                                                                              account.getPaymentMethod(),
                                                                              account.isOptIn(),
                                                                              account.isTermsAccepted(),
                                                                              account.isSecondaryTermsAccepted(),
                                                                              getText(),
                                                                              null,
                                                                              DateTime.now(),
                                                                              null,
                                                                              account.getPrepaidQuantityMap(),
                                                                              null),
                                                                  this);
                         }

                         @Override
                         protected void requestDidComplete(Account newAccount) {
                             // Shows the referral code of the committed account, so the view
                             // reflects what was actually stored rather than the raw text that was
                             // typed.
                             ReferralDetailsPresenter.this.listener.get().setReferralCode(newAccount.getReferralCode());
                         }

                         @Override
                         public void actionSelected(final int index) {
                             // From style 2 the dialog goes back to style 4 with the customise texts
                             if (getStyle() == 2) {
                                 // Reuses the same dialog object and only changes its style and
                                 // texts. No request is sent on this path.
                                 this.updateState(4,
                                                  ReferralDetailsPresenter.this.localisation.localise("rdp_customise_code_title"),
                                                  ReferralDetailsPresenter.this.localisation.localise("rdp_customise_code_message"),
                                                  ReferralDetailsPresenter.this.localisation.localise("rdp_customise_code_button"));
                             } else {
                                 // In every style other than 2, the base dialog handles the
                                 // action.
                                 super.actionSelected(index);
                             }
                         }
                     });
    }

    /**
     * Shows registration first, then subscribes for its completion. Unsubscribing before
     * subscribing keeps repeated presses from registering this presenter twice.
     */
    public void registerSelected() {
        this.listener.get().presentRegistrationDetails();

        eventBus.unsubscribe(RegistrationCompleteEvent.class);
        eventBus.subscribe(this, RegistrationCompleteEvent.class);
    }

    @Subscribe
    void registrationCompleted(final RegistrationCompleteEvent event) {
        // Dismissal-only events are ignored. Only a real completion updates the code.
        if (!event.isDismissComplete()) {
            final AccountDetailsProvider provider = Container.obtain(AccountDetailsProvider.class);

            // Pushes the code at once, so the view updates even when the listener below already
            // exists and the method returns early.
            this.listener.get().setReferralCode(provider.getContent().getReferralCode());

            // Only one provider listener is attached per presenter.
            if (accountListener != null) {
                return;
            }

            // Only contentUpdated does any work. It re-reads the provider's current content rather
            // than using previousContent, so the view always shows the latest referral code.
            accountListener = new ProviderListener<Account>() {
                @Override
                public void contentUpdated(final Account previousContent,
                                           final Providerable updatedProvider) {
                    listener.get().setReferralCode(provider.getContent().getReferralCode());
                }

                @Override
                public void loadStarted(final Providerable updatedProvider) {
                    // Do Nothing
                }

                @Override
                public void loadCompleted(final Providerable updatedProvider) {
                    // Do Nothing
                }

                @Override
                public void loadFailed(final Throwable throwable, final boolean isCachedContent,
                                       final Providerable updatedProvider) {
                    // Do Nothing
                }
            };

            // Once attached, this listener stays on the provider.
            provider.addListener(accountListener);
        }
    }

    /**
     * Formats only the give amount, reading config through Container. For example, with
     * referral_as_percentage true it returns formatAsPercentage of give_referral_amount. Otherwise
     * it returns the currency form without the extra option.
     */
    private String formatedReferralAmount() {
        ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);

        if (config.getBooleanSetting("referral_as_percentage", false)) {
            return merchant.formatAsPercentage(config.getBigDecimalSetting("give_referral_amount"));
        } else {
            return merchant.formatWithCurrencySymbol(config.getBigDecimalSetting("give_referral_amount"),
                                                     false);
        }
    }

    /**
     * Tags one "Referral Sharing Pressed" event whose single attribute records the share channel.
     */
    private void trackShare(final String channel) {
        final Map<String, Object> attributes = new HashMap<>();

        attributes.put("Button Type", channel);
        Container.obtain(AnalyticsService.class).tagEvent("Referral Sharing Pressed", attributes);
    }

    /**
     * Tags the press, then hands the view four strings in order: the message with app name, code,
     * amount and link filled in; the referral link; the localised link name; and the description.
     */
    public void facebookSelected() {
        trackShare("Facebook");

        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        final ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);
        this.listener.get().presentFacebookPostComposer(localisation.localise("facebook_referral_message",
                                                                              "app_name",
                                                                              appConfigurationService.getAppName(),
                                                                              "code",
                                                                              account.getReferralCode(),
                                                                              "referral_amount",
                                                                              formatedReferralAmount(),
                                                                              "url",
                                                                              account.getReferralLink()),
                                                        account.getReferralLink(),
                                                        localisation.localise("facebook_referral_name",
                                                                              "code",
                                                                              account.getReferralCode(),
                                                                              "referral_value",
                                                                              formatedReferralAmount(),
                                                                              "app_name",
                                                                              appConfigurationService.getAppName(),
                                                                              "code",
                                                                              account.getReferralCode()),
                                                        localisation.localise("facebook_referral_description"));
    }

    /**
     * Same pattern as facebookSelected, but the view receives only one message string.
     */
    public void twitterSelected() {
        trackShare("Twitter");

        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        final ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);
        this.listener.get().presentTweetComposer(localisation.localise("twitter_referral_message",
                                                                       "app_name",
                                                                       appConfigurationService.getAppName(),
                                                                       "code",
                                                                       account.getReferralCode(),
                                                                       "referral_amount",
                                                                       formatedReferralAmount(),
                                                                       "url",
                                                                       account.getReferralLink()));
    }

    /**
     * Tags the press and asks the view for a store review. No text is built.
     */
    public void appStoreSelected() {
        trackShare("App Store");

        this.listener.get().presentAppStoreReview();
    }

    /**
     * The message body and the referral link are passed to the view separately.
     */
    public void messageSelected() {
        trackShare("Message");

        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        final ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);
        this.listener.get().presentMessageComposer(localisation.localise("sms_referral_message",
                                                                         "app_name",
                                                                         appConfigurationService.getAppName(),
                                                                         "code",
                                                                         account.getReferralCode(),
                                                                         "referral_amount",
                                                                         formatedReferralAmount(),
                                                                         "url",
                                                                         account.getReferralLink()),
                                                   account.getReferralLink());
    }

    /**
     * The subject template takes only the app name. The body template takes the app name, code,
     * amount and link.
     */
    public void emailSelected() {
        trackShare("Email");

        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        final ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);
        this.listener.get().presentEmailComposer(localisation.localise("email_referral_subject",
                                                                       "app_name",
                                                                       appConfigurationService.getAppName()),
                                                 localisation.localise("email_referral_body",
                                                                       "app_name",
                                                                       appConfigurationService.getAppName(),
                                                                       "code",
                                                                       account.getReferralCode(),
                                                                       "referral_amount",
                                                                       formatedReferralAmount(),
                                                                       "url",
                                                                       account.getReferralLink()));
    }

    /**
     * Builds the clipboard text from the same placeholders as the share messages. The "Referral
     * Sent" event is tagged here straight away, because copying needs no later callback.
     */
    public void copySelected() {
        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        final ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);
        this.listener.get().copyToClipboard(localisation.localise("clipboard_referral_message",
                                                                  "app_name",
                                                                  appConfigurationService.getAppName(),
                                                                  "code",
                                                                  account.getReferralCode(),
                                                                  "referral_amount",
                                                                  formatedReferralAmount(),
                                                                  "url",
                                                                  account.getReferralLink()));

        // An analytics failure is logged instead of thrown, so the copy that already happened is
        // not undone by an exception.
        try {
            analyticsService.tagEvent("Referral Sent", ImmutableMap.of("Channel", "clipboard"));
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    /**
     * Called by the view once a post is sent. It tags the channel, and any exception is logged and
     * swallowed.
     */
    public void facebookPostSent() {
        try {
            analyticsService.tagEvent("Referral Sent", ImmutableMap.of("Channel", "facebook"));
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    /**
     * The channel depends on the captured showAppStoreReview flag. When false it is "twitter".
     * When true it is the device platform followed by " app store"; for example, a platform string
     * "ios" gives "ios app store".
     */
    public void tweetOrAppStoreReferralSent() {
        try {
            analyticsService.tagEvent("Referral Sent",
                                      ImmutableMap.of("Channel",
                                                      !this.showAppStoreReview ? "twitter" : String.format("%s app store",
                                                                                                           deviceInformation.getDevicePlatform())));
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    /**
     * Same tag-and-log pattern as the other sent callbacks, with the channel "message".
     */
    public void messageSent() {
        try {
            analyticsService.tagEvent("Referral Sent", ImmutableMap.of("Channel", "message"));
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    /**
     * Same pattern again, with the channel "email".
     */
    public void emailSent() {
        try {
            analyticsService.tagEvent("Referral Sent", ImmutableMap.of("Channel", "email"));
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    /**
     * Single-character icon glyphs, returned verbatim.
     */
    public String getEmailIcon() {
        return ".";
    }

    public String getFacebookIcon() {
        return "-";
    }

    public String getMessageIcon() {
        return "/";
    }

    public String getReferralIcon() {
        return ",";
    }

    public String getTwitterIcon() {
        return ":";
    }
}
