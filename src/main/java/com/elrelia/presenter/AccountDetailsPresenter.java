/*
 * Builds and drives the account screen as sections whose items call back to a weakly held
 * listener: referral, your details, and then either an update button or the support, legal,
 * sign-out and delete items. The base registration presenter supplies the Account content, change
 * tracking and the rebuild and update hooks. This class forces a rebuild whenever the has-changes
 * state flips, so the update button appears or disappears. Saving and deleting run through
 * RequestDialogPresenter subclasses, and setListener must be called before any item is selected.
 */
package com.elrelia.presenter;

import com.google.common.collect.Lists;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.Item;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.service.DeviceInformation;
import com.elrelia.event.RegistrationCompleteEvent;
import com.elrelia.model.Account;
import com.elrelia.model.Merchant;
import com.elrelia.model.Order;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.service.CustomerAppConfigurationService;

public final class AccountDetailsPresenter extends RegistrationDetailsPresenter {

    /**
     * Item and section identifiers passed to the builder. OUR_DETAILS_SECTION is also compared in
     * doesSectionUseLogoFont.
     */
    public static final String CREATE_ACCOUNT_BUTTON = "create_account_button";
    public static final String DELETE_ACCOUNT_BUTTON = "delete_account_button";
    public static final String OUR_DETAILS_SECTION = "our_details";
    public static final String REFERRAL_TYPE = "REFERRAL_TYPE";
    public static final String SIGN_OUT_BUTTON = "sign_out_button";
    public static final String DETAIL_ITEM = "DETAIL_ITEM";

    /**
     * Set in setListener. Every select callback reaches the view through get().
     */
    protected WeakListener<AccountDetailsPresenterListener> listener;
    protected final AccountDetailsProvider provider;
    private final CustomerAppConfigurationService appConfigurationService;
    /**
     * Records hasChanges() as it stood after the last performUpdates, for comparison in
     * requiresRebuild.
     */
    private boolean lastUpdateStillHadChanges;

    @Inject
    AccountDetailsPresenter(AccountDetailsProvider provider, EventBus eventBus, LocalisationProvider localiser,
                            ConfigurationProvider configurationProvider, CustomerAppConfigurationService appConfigurationService) {
        // The second configuration service is looked up from the Container and given to the base
        // class, while the injected one is kept for getAppName.
        this(provider, eventBus, localiser, configurationProvider, appConfigurationService,
                Container.obtain(BasketDetailsProvider.class),
                Container.obtain(CustomerAppConfigurationService.class));
    }

    AccountDetailsPresenter(AccountDetailsProvider provider, EventBus eventBus, LocalisationProvider localiser,
                            ConfigurationProvider configurationProvider, CustomerAppConfigurationService appConfigurationService,
                            BasketDetailsProvider basketDetailsProvider, CustomerAppConfigurationService customerAppConfigurationService) {
        // The title is localised before super runs, because nothing else can execute earlier in a
        // constructor.
        super(localiser.localise("adp_title"), provider, eventBus, localiser, configurationProvider, basketDetailsProvider, customerAppConfigurationService);

        this.provider = provider;
        this.appConfigurationService = appConfigurationService;
    }

    @Override
    public void setListener(RegistrationDetailsPresenterListener listener) {
        super.setListener(listener);
        // The cast throws unless the listener also implements AccountDetailsPresenterListener. The
        // base class keeps its own reference to the listener.
        this.listener = new WeakListener<AccountDetailsPresenterListener>((AccountDetailsPresenterListener) listener);
    }

    @Subscribe
    void registrationCompleted(RegistrationCompleteEvent event) {
        // Reloads only when the event reports that its dismiss is not complete.
        if (!event.isDismissComplete()) {
            listener.get().reloadPresenter();
        }
    }

    @Override
    protected boolean requiresRebuild(Account oldContent, Account newContent) {
        // also rebuild when the changes state differs from the last update
        return super.requiresRebuild(oldContent, newContent) || hasChanges() != lastUpdateStillHadChanges;
    }

    /**
     * The flag is stored after the base update, so the next requiresRebuild compares against the
     * state this update left. For example, a first edit turns hasChanges true against a stored
     * false and triggers a rebuild.
     */
    @Override
    protected void performUpdates(Account oldContent, Account newContent) {
        super.performUpdates(oldContent, newContent);
        lastUpdateStillHadChanges = hasChanges();
    }

    @Override
    protected void build(Account account, final DetailsPresenter<Account>.Builder builder) {

        final String signInItem = "sign in button";
        final String updateDetailsButton = "update details button";

        // The referral section has an empty title and icon.
        builder.section("referral_section", "", "");

        // The basket's merchant is needed only to format the referral amounts, so the basket
        // content and its merchant must not be null.
        final BasketDetailsProvider basketDetailsProvider = Container.obtain(BasketDetailsProvider.class);
        final Order order = basketDetailsProvider.getContent();
        final Merchant merchant = order.getMerchant();

        // The two branches differ only in formatting: amounts with the currency symbol by default,
        // or as percentages when referral_as_percentage is true.
        if (!configProvider.getBooleanSetting("referral_as_percentage", false)) {
            builder.item("referral_button", localise("share_referral",
                            "app_name", appConfigurationService.getAppName(),
                            "give_referral_amount", merchant.formatWithCurrencySymbol(configProvider.getBigDecimalSetting("give_referral_amount"), false),
                            "receive_referral_amount", merchant.formatWithCurrencySymbol(configProvider.getBigDecimalSetting("receive_referral_amount"), false)),
                    REFERRAL_TYPE, null, new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int section, int row) {
                            listener.get().presentReferralDetails();
                        }
                    });
        }
        else {
            builder.item("referral_button", localise("share_referral",
                            "app_name", appConfigurationService.getAppName(),
                            "give_referral_amount", merchant.formatAsPercentage(configProvider.getBigDecimalSetting("give_referral_amount")),
                            "receive_referral_amount", merchant.formatAsPercentage(configProvider.getBigDecimalSetting("receive_referral_amount"))),
                    REFERRAL_TYPE, null, new StaticItem.SelectListener() {
                @Override
                public void onSelect(int section, int row) {
                    listener.get().presentReferralDetails();
                }
            });
        }

        builder.section("your_details", localise("adp_section_your_details"), "C");
        // Existing accounts get their detail fields. A new account instead gets items to create an
        // account or to sign in.
        if (account.isExisting()) {
            buildYourDetailsSection(account, builder);
        } else {
            builder.item(CREATE_ACCOUNT_BUTTON, localise("adp_item_create_new_account"), DETAIL_ITEM, "y",
                    new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int section, int row) {
                            // The subscription is reset before registration opens, so
                            // registrationCompleted receives the result.
                            eventBus.unsubscribe(RegistrationCompleteEvent.class);
                            eventBus.subscribe(AccountDetailsPresenter.this, RegistrationCompleteEvent.class);
                            listener.get().presentRegistrationDetails();
                        }
                    });
            builder.item(signInItem, localise("adp_item_sign_into_existing_account"), DETAIL_ITEM, "\"",
                    new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int section, int row) {
                            listener.get().presentSignInDialog();
                        }
                    });
        }

        // show an update button while an existing account has unsaved changes
        if (account.isExisting() && hasChanges()) {
            // While an existing account has unsaved edits, the support, legal, sign-out and delete
            // items are omitted and only the commit button follows.
            builder.section("update_details")
                    .commitButton(updateDetailsButton, localise("adp_update_details_button"), ButtonItem.ButtonColorState.POSITIVE,
                            new StaticItem.SelectListener() {
                                @Override
                                public void onSelect(int section, int row) {
                                    doneSelected();
                                }
                            });
        } else {
            final String ourDetailsSectionIcon = configProvider.getStringSetting("our_details_icon");
            builder.section(OUR_DETAILS_SECTION, localise("adp_section_our_details"), ourDetailsSectionIcon);
            // When this setting is true, a help list replaces the contact dialog.
            if (configProvider.getBooleanSetting("has_zendesk", false)) {
                builder.item("help_button", localise("adp_item_help"), DETAIL_ITEM, "U",
                        new StaticItem.SelectListener() {
                            @Override
                            public void onSelect(int section, int row) {
                                listener.get().presentHelpCategoryList();
                            }
                        });
            } else {
                builder.item("contact_us", localise("csdp_contact_us"), DETAIL_ITEM, "U",
                        new StaticItem.SelectListener() {
                            @Override
                            public void onSelect(int section, int row) {
                                // The dialog offers two actions, live chat and email, when
                                // has_live_chat is true, and otherwise email alone.
                                ActivityDialogPresenter contactDialogPresenter = new ActivityDialogPresenter(
                                        3, localise("csdp_contact_us"),
                                        localise("odp_contact_support_dialog_title"),
                                        Lists.newArrayList(configProvider.getBooleanSetting("has_live_chat", false)
                                                ? new String[]{localise("live_chat_button"), localise("dialog_action_send_email")}
                                                : new String[]{localise("dialog_action_send_email")})) {

                                    @Override
                                    public void actionSelected(int actionIndex) {
                                        dismiss();

                                        // Index 0 means live chat only when live chat is enabled.
                                        // Otherwise index 0 is the single email action and falls
                                        // through to the else branch.
                                        if (actionIndex == 0 && AccountDetailsPresenter.this.configProvider.getBooleanSetting("has_live_chat", false)) {

                                            // The account is read from the provider at selection
                                            // time. The name is passed as "First Last".
                                            Account account = Container.obtain(AccountDetailsProvider.class).getContent();
                                            AccountDetailsPresenter.this.listener.get().presentLiveChat(String.format("%s %s", account.getFirstName(), account.getLastName()), account.getEmail(), account.getMobile());

                                        } else {
                                            // These three values fill the placeholders of the
                                            // support email body.
                                            String version = Container.obtain(DeviceInformation.class).getAppVersionNumber();
                                            String device = Container.obtain(DeviceInformation.class).getDeviceName();
                                            String OSVersion = Container.obtain(DeviceInformation.class).getAppOSVersion();

                                            AccountDetailsPresenter.this.listener.get().presentEmailComposer(AccountDetailsPresenter.this.configProvider.getStringSetting("support_email_address"),
                                                    AccountDetailsPresenter.this.localise("csdp_support_email_body", "app_version", version, "device", device, "os_version", OSVersion));
                                        }
                                    }

                                    @Override
                                    public String getIcon() {
                                        return "/";
                                    }

                                    @Override
                                    public boolean isDismissible() {
                                        return true;
                                    }
                                };

                                listener.get().presentDialog(contactDialogPresenter);
                            }
                        });
            }

            // The suggestions address comes from a setting, with a built-in fallback.
            if (configProvider.getBooleanSetting("show_suggestions", false)) {
                builder.item("suggestions", localiser.localise("adp_suggestions_item_title"), DETAIL_ITEM, "\ue003", new StaticItem.SelectListener() {
                    @Override
                    public void onSelect(int section, int row) {
                        String email = configProvider.getStringSetting("suggestions_email", "suggestions@app.example");
                        listener.get().presentEmailComposer(email, localiser.localise("suggestions_customer_subject"));
                    }
                });
            }

            // The terms and privacy addresses come from settings, each with a built-in fallback.
            builder.item("terms_button", localise("adp_terms_of_service"), DETAIL_ITEM, "p", new StaticItem.SelectListener() {
                @Override
                public void onSelect(int section, int row) {
                    String url = configProvider.getStringSetting("tos_url", "https://www.app.example/terms");
                    listener.get().presentWebpage(url);
                }
            });

            builder.item("policy_button", localise("adp_privacy_policy"), DETAIL_ITEM, "B", new StaticItem.SelectListener() {
                @Override
                public void onSelect(int section, int row) {
                    String url = configProvider.getStringSetting("privacy_url", "https://www.app.example/privacy");
                    listener.get().presentWebpage(url);
                }
            });

            // Sign-out and delete are offered only to existing accounts.
            if (account.isExisting()) {
                builder.section("sign_out").button(SIGN_OUT_BUTTON, localise("adp_sign_out_button"), ButtonItem.ButtonColorState.INTERMEDIATE, null,
                        new StaticItem.SelectListener() {
                            @Override
                            public void onSelect(int section, int row) {
                                // Signs out first, then closes the screen, then unbinds the
                                // account, order list and basket presenters from the Container.
                                provider.signOut();
                                listener.get().dismiss();
                                Container.unbind(AccountDetailsPresenter.class);
                                Container.unbind(OrderListPresenter.class);
                                Container.unbind(BasketDetailsPresenter.class);
                            }
                        });

                builder.section("delete_account").button(DELETE_ACCOUNT_BUTTON, localise("adp_delete_account_button"), ButtonItem.ButtonColorState.NEGATIVE, null,
                        new StaticItem.SelectListener() {
                            @Override
                            public void onSelect(int section, int row) {
                                listener.get().presentDialog(new RequestDialogPresenter(2,
                                        localise("adp_delete_account_dialog_title"), localise("adp_delete_account_dialog_message"),
                                        localise("adp_delete_account_dialog_button"), localise("adp_delete_account_dialog_progress_title"),
                                        localise("adp_delete_account_dialog_failure_title")) {

                                    // Set only after a successful delete, so closing the dialog
                                    // after a failure leaves the account screen open.
                                    private boolean dismissParentPresenterOnDismiss = false;

                                    @Override
                                    public void dismissCompleted() {
                                        super.dismissCompleted();
                                        if (dismissParentPresenterOnDismiss)
                                            AccountDetailsPresenter.this.listener.get().dismiss();
                                    }

                                    @Override
                                    protected void sendRequest() {
                                        // Reset before each send, because requestFailed clears it
                                        // once no retry is allowed.
                                        shouldRetryOnFail = true;
                                        AccountDetailsPresenter.this.provider.deleteAccount(this);
                                    }

                                    @Override
                                    protected void requestDidComplete(Object response) {
                                        dismissParentPresenterOnDismiss = true;
                                        dismissAfterDelay(1);
                                        // Unlike sign-out, a delete leaves the basket presenter
                                        // bound.
                                        Container.unbind(AccountDetailsPresenter.class);
                                        Container.unbind(OrderListPresenter.class);
                                    }

                                    @Override
                                    public void requestFailed(RequestException e, boolean shouldRetry, Request request) {
                                        // When a retry is allowed nothing is shown. Otherwise the
                                        // dialog switches to the failure title with the error
                                        // message and an OK button.
                                        if (!shouldRetry) {
                                            shouldRetryOnFail = false;
                                            updateState(2, failureTitle, e.getMessage(),
                                                    Container.obtain(LocalisationProvider.class).localise("dialog_ok_button_label"));
                                        }
                                    }
                                });
                            }
                        });
            }
        }
    }

    public boolean doesSectionUseLogoFont(int section) {
        // True only for the section whose identifier is the OUR_DETAILS_SECTION constant.
        return getSection(section).getIdentifier() == OUR_DETAILS_SECTION;
    }

    public void cancelSelected() {
        // Changes are discarded before the screen closes, so the content reverts to its last
        // committed state.
        discardChanges();
        listener.get().dismiss();
    }

    public String amendAccountUnsavedTitle() {
        return localise("You've made changes");
    }

    public String amendAccountUnsavedMessage() {
        return localise("Would you like to save or cancel these changes?");
    }

    public String amendAccountUnsavedSaveButton() {
        // Button labels are shown uppercased.
        return localise("save").toUpperCase();
    }

    public String amendAccountUnsavedCancelButton() {
        return localise("cancel").toUpperCase();
    }

    public void closeSelected() {
        listener.get().dismiss();
    }

    /**
     * Saves through the base commitChanges. On success it reports that no changes remain and
     * unbinds the basket presenter.
     */
    public void doneSelected() {
        final RequestDialogPresenter dialogPresenter = new RequestDialogPresenter(
                localise("adp_update_details_dialog_title"),
                localise("adp_update_details_dialog_failure_title")) {
            @Override
            protected void sendRequest() {
                AccountDetailsPresenter.this.commitChanges(this);
            }

            @Override
            protected void requestDidComplete(Object response) {
                AccountDetailsPresenter.this.listener.get().detailsChanged(false);
                Container.unbind(BasketDetailsPresenter.class);
            }
        };

        listener.get().presentDialog(dialogPresenter);
    }

    @Override
    protected void setContent(Account content) {
        // Validity and change state are captured before super.setContent so that the state
        // afterwards can be compared against them.
        Item invalidItem = firstInvalidItem();
        boolean couldBeCompleted = invalidItem == null;
        boolean hadChanges = hasChanges();
        super.setContent(content);

        // The listener is told only about transitions, and only for existing accounts.
        if (provider.getContent().isExisting()) {
            boolean hasChanges = hasChanges();
            // For example, hadChanges false and hasChanges true leads to detailsChanged(true).
            if (hadChanges != hasChanges)
                listener.get().detailsChanged(hasChanges());

            invalidItem = firstInvalidItem();
            boolean canBeCompleted = invalidItem == null;
            // The call happens only when the two values differ, so !couldBeCompleted always equals
            // canBeCompleted.
            if (couldBeCompleted != canBeCompleted)
                listener.get().validityChanged(!couldBeCompleted);
        }
    }
}
