/*
 * Builds the sign-up form for a new account as sectioned rows. Each editable row reads one Account
 * field and returns a new Account with only that field replaced and a fresh timestamp, so every
 * edit yields a whole new content object. requiresRebuild tells the base presenter when the row
 * set must change, which is how the payment rows come and go. The sign-up button opens a nested
 * dialog presenter that commits the account, turns a duplicate e-mail or mobile error into an
 * account-recovery step, and publishes a completion event. setListener must be called before any
 * row or dialog reaches listener.get(), because that field is only assigned there.
 */
package com.elrelia.presenter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.CheckFieldItem;
import com.wellavan.presenter.item.DateFieldItem;
import com.wellavan.presenter.item.PhoneItem;
import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.presenter.item.TextFieldItem;
import com.wellavan.presenter.item.ToggleFieldItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.DeviceInformation;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.event.RegistrationCompleteEvent;
import com.elrelia.model.Account;
import com.elrelia.presenter.item.AddPaymentMethodListener;
import com.elrelia.presenter.item.CreditCardFieldItem;
import com.elrelia.presenter.item.registration.CashPaymentFieldItem;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.OrderListProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Presenter over Account content. Rows are created in build, and the nested
 * RegistrationDialogPresenter carries out the actual sign-up request.
 */
public class RegistrationDetailsPresenter extends DetailsPresenter<Account> {

    /**
     * Row keys passed as the first argument of each item below. Spellings are mixed, with spaces
     * in some and underscores in others, so any lookup by key must match them exactly.
     */
    public static final String FIRST_NAME_FIELD = "first_name_field";
    public static final String LAST_NAME_FIELD = "last_name_field";
    public static final String PHONE_FIELD = "mobile number";
    public static final String EMAIL_FIELD = "email";
    public static final String DATE_OF_BIRTH_FIELD = "date_of_birth_field";
    public static final String GENDER_TOGGLE = "gender_toggle";
    public static final String PAYMENT_METHOD_PICKER = "payment method picker";
    public static final String CREDIT_CARD_FIELD = "credit card field";
    public static final String OPT_IN_CHECKBOX = "opt in checkbox";
    public static final String TERMS_CHECKBOX = "terms and conditions";
    public static final String ADD_PAYMENT_METHOD = "add payment method button";
    public static final String SIGN_UP_BUTTON = "continue button";
    public static final String ATTRIBUTION_CHANNEL = "attribution_channel";
    /**
     * Passed as the third argument of the attribution picker row, separate from its row key
     * ATTRIBUTION_CHANNEL.
     */
    public static final String ATTRIBUTION_PICKER = "attribution_picker";
    public static final String SECONDARY_TERMS_CHECKBOX = "secondary terms and conditions";

    private final AccountDetailsProvider accountDetailsProvider;
    private final BasketDetailsProvider basketDetailProvider;
    protected final LocalisationProvider localiser;
    protected final ConfigurationProvider configProvider;
    /**
     * Wrapped in a WeakListener and null until setListener runs. The sign-up dialog, the card row
     * and presentAddPaymentMethod all call listener.get() on it.
     */
    protected WeakListener<RegistrationDetailsPresenterListener> listener;
    /**
     * Read once in the constructor, so changing the "secondary_terms_shown" setting later has no
     * effect on a presenter that already exists.
     */
    private final boolean secondaryTermsShown;
    private final CustomerAppConfigurationService customerAppConfigurationService;

    /**
     * The four constructors all end in the last one. The shorter forms obtain the basket provider
     * and app configuration service from the container, and default the title to the localised
     * "regdp_title".
     */
    @Inject
    RegistrationDetailsPresenter(AccountDetailsProvider accountDetailsProvider, EventBus eventBus, LocalisationProvider localiser, ConfigurationProvider configProvider) {
        this(accountDetailsProvider, eventBus, localiser, configProvider,  Container.obtain(BasketDetailsProvider.class), Container.obtain(CustomerAppConfigurationService.class));
    }

    RegistrationDetailsPresenter(String title, AccountDetailsProvider accountDetailsProvider, EventBus eventBus, LocalisationProvider localiser, ConfigurationProvider configProvider) {
        this(title, accountDetailsProvider, eventBus, localiser, configProvider, Container.obtain(BasketDetailsProvider.class), Container.obtain(CustomerAppConfigurationService.class));
    }

    RegistrationDetailsPresenter(AccountDetailsProvider accountDetailsProvider, EventBus eventBus, LocalisationProvider localiser, ConfigurationProvider configProvider, BasketDetailsProvider basketDetailProvider, CustomerAppConfigurationService customerAppConfigurationService) {
        this(localiser.localise("regdp_title"), accountDetailsProvider, eventBus, localiser, configProvider, basketDetailProvider, customerAppConfigurationService);
    }

    /**
     * Reads the secondary-terms setting here, so configProvider must already be able to answer
     * when the presenter is constructed.
     */
    RegistrationDetailsPresenter(String title, AccountDetailsProvider accountDetailsProvider, EventBus eventBus, LocalisationProvider localiser, ConfigurationProvider configProvider, BasketDetailsProvider basketDetailProvider, CustomerAppConfigurationService customerAppConfigurationService) {
        super(title, null, accountDetailsProvider, eventBus);
        this.accountDetailsProvider = accountDetailsProvider;
        this.localiser = localiser;
        this.configProvider = configProvider;
        this.basketDetailProvider = basketDetailProvider;
        this.secondaryTermsShown = configProvider.getBooleanSetting("secondary_terms_shown");
        this.customerAppConfigurationService = customerAppConfigurationService;
    }

    /**
     * Registers the same listener three ways: with the base class, in the weak wrapper used by
     * this class, and through addListener. Each call also tags the "Account Open" analytics event,
     * so calling it twice records the event twice.
     */
    public void setListener(RegistrationDetailsPresenterListener listener) {
        super.setListener(listener);
        this.listener = new WeakListener<>(listener);
        this.addListener(listener);
        Container.obtain(AnalyticsService.class).tagEvent("Account Open");
    }

    /**
     * These getters return localised texts for the view; each key is resolved through localise at
     * call time.
     */
    public String getPullToRefreshMessage() {
        return localise("rdp_could_not_refresh_details");
    }

    public String getOKText() {
        return localise("dialog_ok_button_label");
    }

    public String getCannotSendEmailText() {
        return localise("cannot_send_email");
    }

    public String getCannotSendEmailMessageText(String address) {
        return localise("cannot_send_email_message", "address", address);
    }

    public String getScanErrorTitle() {
        return localise("scan_error_title");
    }

    public String getScanErrorMessage() {
        return localise("scan_error_message");
    }

    /**
     * Unlike the texts around it, the FAQ address comes from configuration and is not localised.
     */
    public String getFAQUrl() {
        return configProvider.getStringSetting("faq_url");
    }

    public String getErrorText() {
        return localise("error_text");
    }

    public String getCloseButtonText() {
        return localise("close");
    }

    public String getCancelButtonText() {
        return localise("dialog_cancel_button_label");
    }

    public String getDoneButtonText() {
        return localise("done_button");
    }

    public String getUnableToLoadDataText() {
        return localise("unable_to_load_data");
    }

    /**
     * On an authentication event or a sign-out, the container binding for this.getClass() is
     * removed; for a subclass that is the subclass's binding, not RegistrationDetailsPresenter's.
     */
    @Subscribe
    void authenticationChanged(AuthenticationEvent event) {
        Container.unbind(this.getClass());
    }

    @Subscribe
    void authenticationChanged(SignOutEvent event) {
        Container.unbind(this.getClass());
    }

    /**
     * True when the account flips between new and existing, or when the payment method changes.
     * For example, a card being added from no method, or a switch to CASH at a cash merchant,
     * changes which payment row buildYourDetailsSection adds. Both arguments must be non-null.
     */
    @Override
    protected boolean requiresRebuild(Account oldAccount, Account newAccount) {
        return oldAccount.isExisting() != newAccount.isExisting() || oldAccount.getPaymentMethod() != newAccount.getPaymentMethod();
    }

    /**
     * Publishes the completion event with true, whereas
     * RegistrationDialogPresenter.registrationComplete publishes it with false.
     */
    public void dismissCompleted() {
        this.eventBus.publish(new RegistrationCompleteEvent(true));
    }

    /**
     * Sections come in a fixed order: personal details, then the consent checkboxes, then the
     * sign-up button.
     */
    @Override
    protected void build(Account account, Builder builder) {
        builder.section("your_details");
        buildYourDetailsSection(account, builder);

        // TERMS AND DATA SHARING
        builder.section("checkboxes");
        // The opt-in row passes no required flag or invalid reason, so unlike the terms rows below
        // it can be left unticked.
        builder.item(new CheckFieldItem<Account>(OPT_IN_CHECKBOX, localise("regdp_opt_in_checkbox", "app_name", this.customerAppConfigurationService.getAppName()), "CHECK", null) {
            @Override
            protected Boolean getValueFrom(Account account) { return account.isOptIn(); }

            @Override
            protected Account setValueTo(Account account, Boolean optIn) {
                // The Account constructor is filled by position, and every setter below copies the
                // same nineteen values with one swapped. Moving a value between two boolean or two
                // String slots would still compile, so keep the order identical in all copies.
                return new Account(
                        account.getId(),
                        account.getFirstName(),
                        account.getLastName(),
                        account.getEmail(),
                        account.getMobileNumber(),
                        account.getDateOfBirth(),
                        account.isMale(),
                        account.getStripeToken(),
                        account.getCardNumberSuffix(),
                        account.getPaymentMethod(),
                        optIn,
                        account.isTermsAccepted(),
                        account.isSecondaryTermsAccepted(),
                        account.getReferralCode(),
                        account.getReferralLink(),
                        DateTime.now(),
                        account.getPassword(),
                        account.getPrepaidQuantityMap(),
                        account.getAttributionChannel()
                );
            }
        });
        // Passing true and an invalid reason makes this row required. The label puts in the app
        // name and the terms address from the "tos_url" setting, or the given fallback when the
        // setting is absent.
        builder.item(new CheckFieldItem<Account>(TERMS_CHECKBOX, localise("regdp_terms_checkbox", "app_name", this.customerAppConfigurationService.getAppName(), "url", configProvider.getStringSetting("tos_url", "https://www.cleanco.example/terms")), "CHECK", null, true, localise("regdp_invalid_terms_reason")) {
            @Override
            protected Boolean getValueFrom(Account account) {
                return account.isTermsAccepted();
            }

            @Override
            protected Account setValueTo(Account account, Boolean termsAccepted) {
                return new Account(
                        account.getId(),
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
                        termsAccepted,
                        account.isSecondaryTermsAccepted(),
                        account.getReferralCode(),
                        account.getReferralLink(),
                        DateTime.now(),
                        account.getPassword(),
                        account.getPrepaidQuantityMap(),
                        account.getAttributionChannel()
                );
            }

            // Label shown for this row when the form reports which rows are invalid.
            @Override
            protected String getInvalidLabel() {
                return localise("regdp_terms_and_conditions");
            }
        });

        // Only added when the setting read in the constructor is true. When it is absent,
        // secondary acceptance is neither asked for nor checked by any row.
        if (this.secondaryTermsShown) {
            builder.item(new CheckFieldItem<Account>(SECONDARY_TERMS_CHECKBOX, localise("regdp_secondary_terms_checkbox", "app_name", this.customerAppConfigurationService.getAppName(), "url", configProvider.getStringSetting("secondary_terms_url", "https://www.cleanco.example/terms")), "CHECK", null, true, localise("regdp_invalid_terms_reason")) {
                @Override
                protected Boolean getValueFrom(Account account) {
                    return account.isSecondaryTermsAccepted();
                }

                @Override
                protected Account setValueTo(Account account, Boolean secondaryTermsAccepted) {
                    return new Account(
                            account.getId(),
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
                            secondaryTermsAccepted,
                            account.getReferralCode(),
                            account.getReferralLink(),
                            DateTime.now(),
                            account.getPassword(),
                            account.getPrepaidQuantityMap(),
                            account.getAttributionChannel()
                    );
                }

                @Override
                protected String getInvalidLabel() {
                    return localise("regdp_terms_and_conditions");
                }
            });
        }

        // SUBMIT BUTTONS
        builder.section("sign_up").commitButton(SIGN_UP_BUTTON, localise("regdp_sign_up_button"), ButtonItem.ButtonColorState.POSITIVE, new StaticItem.SelectListener() {
            @Override
            public void onSelect(int index, int row) {
                // getContent() is evaluated when the button is pressed, so the dialog commits a
                // snapshot, and edits made afterwards are not part of that request.
                listener.get().presentDialog(new RegistrationDialogPresenter(accountDetailsProvider, localiser, eventBus, getContent(), localise("regdp_signup_dialog_title"), localise("regdp_signup_dialog_failure_title")) {
                    // Set only after a successful registration. A cancelled or failed dialog
                    // therefore closes without dismissing the form, so the user can correct it and
                    // try again.
                    private boolean dismissParentPresenterOnDismiss = false;
                    @Override
                    public void dismissCompleted() {
                        super.dismissCompleted();
                        if (dismissParentPresenterOnDismiss) {
                            RegistrationDetailsPresenter.this.listener.get().dismiss();
                        }
                    }

                    @Override
                    protected void registrationComplete() {
                        super.registrationComplete();
                        dismissParentPresenterOnDismiss = true;
                        // Success schedules the dialog's own dismissal after a delay of 1.0, and
                        // the overridden dismissCompleted then dismisses the whole form as well.
                        this.dismissAfterDelay(1.0d);
                    }
                });
            }
        });
    }

    /**
     * Protected so subclasses can change the details rows. The account argument decides which
     * payment and attribution rows appear.
     */
    protected void buildYourDetailsSection(final Account account, Builder builder) {
        builder.item(new TextFieldItem<Account>(FIRST_NAME_FIELD, localise("first_name"), "y", 8, 150L, 1) {
            @Override
            protected String getValueFrom(Account account) {
                return account.getFirstName();
            }

            @Override
            protected Account setValueTo(Account account, String firstName) {
                return new Account(account.getId(), firstName, account.getLastName(), account.getEmail(), account.getMobileNumber(), account.getDateOfBirth(), account.isMale(), account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), account.getAttributionChannel());
            }

            // The first name row also validates the last name, which has no row marker of its own
            @Override
            public boolean isValid(Account account) {
                return super.isValid(account) && !account.getLastName().isEmpty();
            }

            @Override
            protected String getInvalidLabel() {
                // If the first-name check alone passes, the failure must come from the empty last
                // name, so the last name's label is reported. For example, "Ana" with an empty
                // last name is reported as the last name, while an empty first name gets the base
                // label.
                return super.isValid(getContent()) ? localise("last_name") : super.getInvalidLabel();
            }
        });

        builder.item(new TextFieldItem<Account>(LAST_NAME_FIELD, localise("last_name"), null, 8, 150L, 1) {
            @Override
            protected String getValueFrom(Account account) {
                return account.getLastName();
            }

            @Override
            protected Account setValueTo(Account account, String lastName) {
                return new Account(account.getId(), account.getFirstName(), lastName, account.getEmail(), account.getMobileNumber(), account.getDateOfBirth(), account.isMale(), account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), account.getAttributionChannel());
            }

            @Override
            protected int getStyle() { return 4; }
        });


        builder.item(new TextFieldItem<Account>(EMAIL_FIELD, localise("email_address"), "w", 644, 255L, 8) {
            @Override
            protected String getValueFrom(Account account) {
                return account.getEmail();
            }

            @Override
            protected Account setValueTo(Account account, String email) {
                return new Account(account.getId(), account.getFirstName(), account.getLastName(), email, account.getMobileNumber(), account.getDateOfBirth(), account.isMale(), account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), account.getAttributionChannel());
            }
        });

        // The phone row has its own validity rule instead of the base one.
        builder.item(new PhoneItem<Account>(PHONE_FIELD, localise("mobile_number"), "A") {
            @Override
            protected boolean isValid(Account account) {
                // A null or empty number is rejected before parsing, which would otherwise throw.
                if(Strings.isNullOrEmpty(account.getMobile())) {
                    return false;
                }
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // Uses the device's mobile network country, upper-cased, as the default
                    // region, so a number typed without an international prefix is read as a
                    // number of that country.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(account.getMobile(), Container.obtain(DeviceInformation.class).getMobileNetworkCountry().toUpperCase(Locale.US));
                    // Only numbers classed as mobile, or as fixed line or mobile, pass; a number
                    // known to be fixed-line only is rejected even though it parsed.
                    return phoneUtil.getNumberType(number) == PhoneNumberUtil.PhoneNumberType.MOBILE || phoneUtil.getNumberType(number) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
                } catch(NumberParseException e) {
                    return false;
                }
            }

            @Override
            protected String getValueFrom(Account account) { return account.getMobileNumber(); }

            @Override
            protected Account setValueTo(Account account, String mobileNumber) {
                return new Account(account.getId(), account.getFirstName(), account.getLastName(), account.getEmail(), mobileNumber, account.getDateOfBirth(), account.isMale(), account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), account.getAttributionChannel());
            }
        });

        builder.item(new DateFieldItem<Account>(DATE_OF_BIRTH_FIELD, localise("dob"), "DATE_FIELD", "v", "dd / MM / yyyy", false, null) {
            @Override
            protected LocalDate getValueFrom(Account account) {
                return account.getDateOfBirth();
            }

            @Override
            protected Account setValueTo(Account account, LocalDate date) {
                return new Account(account.getId(), account.getFirstName(), account.getLastName(), account.getEmail(), account.getMobileNumber(), date, account.isMale(), account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), account.getAttributionChannel());
            }

            // When no date is set yet, the picker opens on today's date thirty years back, at the
            // start of the day.
            @Override
            public LocalDate getDate() {
                return super.getDate() != null ? super.getDate() : DateTime.now().minusYears(30).withTimeAtStartOfDay().toLocalDate();
            }

            // The earliest date offered is a hundred years before today.
            @Override
            protected LocalDate getMinDate(Account account) {
                return DateTime.now().minusYears(100).withTimeAtStartOfDay().toLocalDate();
            }

            // The latest date offered is sixteen years before today. If today is the 10th of May
            // of year Y, the latest birth date that can be chosen is the 10th of May of Y minus
            // 16.
            @Override
            protected LocalDate getMaxDate(Account account) {
                return DateTime.now().minusYears(16).withTimeAtStartOfDay().toLocalDate();
            }
        });

        // True is stored as male and false as female, matching the order of the two labels passed
        // in.
        builder.item(new ToggleFieldItem<Account>(GENDER_TOGGLE, localise("gender"), "V", localise("male"), localise("female"), false, null) {
            @Override
            protected Boolean getValueFrom(Account account) {
                return account.isMale();
            }

            @Override
            protected Account setValueTo(Account account, Boolean male) {
                return new Account(account.getId(),account.getFirstName(), account.getLastName(), account.getEmail(), account.getMobileNumber(), account.getDateOfBirth(), male, account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), account.getAttributionChannel());
            }
        });

        // PAYMENT/ADD CARD
        boolean hasCashPayments = basketDetailProvider.getContent().getMerchant().hasCashPayments();
        // The basket must have content with a merchant when the form is built, since whether cash
        // rows appear depends on it.
        if(hasCashPayments) {
            //noinspection unchecked
            builder.item(new CashPaymentFieldItem(Container.obtain(OrderListProvider.class), this.listener, PAYMENT_METHOD_PICKER, localiser.localise("payment_method"), localiser.localise("regdp_cash_information")));
        }
        // Three outcomes follow. Without inline card editing and with no payment method yet, an
        // always-invalid add-payment row blocks sign-up. Otherwise a card row is added, unless the
        // merchant takes cash and CASH is already chosen, in which case there is no card row at
        // all.
        if (!this.customerAppConfigurationService.supportsInlineCreditCardEditing() && account.getPaymentMethod() == null) {
            builder.item(new StaticItem<Account>(ADD_PAYMENT_METHOD, localise("add_payment_method"), "STATIC", "s", StaticItem.NULL_LISTENER) {
                @Override
                protected void onSelect() {
                    // Once a method is added, the payment method changes and requiresRebuild
                    // returns true. The rebuild then drops this row, because the account now has a
                    // payment method.
                    RegistrationDetailsPresenter.this.presentAddPaymentMethod();
                }

                @Override
                protected boolean isValid(Account account) {
                    // Always invalid, so the form cannot be submitted while this row is present.
                    return false;
                }
            });
        } else if(!hasCashPayments || this.getContent().getPaymentMethod() != Account.PaymentMethod.CASH) {
            builder.item(new CreditCardFieldItem(CREDIT_CARD_FIELD, localise("card_number"), hasCashPayments ? null : "s") {
                @Override
                protected void presentAddPaymentMethod() {
                    RegistrationDetailsPresenter.this.presentAddPaymentMethod();
                }

                @Override
                protected void presentAlert(Alert alert) {
                    RegistrationDetailsPresenter.this.listener.get().presentAlert(alert);
                }

                @Override
                public String getCardholderName() {
                    // Built from the current content each time, first and last name joined by one
                    // space. For example, "Ana" and "Lee" give "Ana Lee".
                    return getContent().getFirstName() + " " + getContent().getLastName();
                }
            });
        }
        // Shown only for accounts that are not yet existing, and only while the
        // "show_attribution_channel" setting is true, which is its default.
        if(!account.isExisting() && this.configProvider.getBooleanSetting("show_attribution_channel", true)) {
            builder.item(new PickerFieldItem<Account, String>(ATTRIBUTION_CHANNEL, localise("attribution_channel_title"), ATTRIBUTION_PICKER, "\ue010",  false, null) {
                @Override
                protected List<String> getElements() {
                    // The options are localised labels, so the attribution channel stored on the
                    // account is the label text chosen, in the current language, not a fixed code.
                    return Lists.newArrayList(localise("attribution_channel_tv")
                            ,localise("attribution_channel_search_engine")
                            ,localise("attribution_channel_app_store")
                            ,localise("attribution_channel_social_media")
                            ,localise("attribution_channel_outdoor_ad")
                            ,localise("attribution_channel_wom")
                            ,localise("attribution_channel_other")
                    );
                }

                @Override
                protected String getValueFrom(Account account) {
                    return account.getAttributionChannel();
                }

                @Override
                protected Account setValueTo(Account account, String attributionChannel) {
                    return new Account(account.getId(), account.getFirstName(), account.getLastName(), account.getEmail(), account.getMobileNumber(), account.getDateOfBirth(), account.isMale(), account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod(), account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(), account.getReferralCode(), account.getReferralLink(), DateTime.now(), account.getPassword(), account.getPrepaidQuantityMap(), attributionChannel);
                }

                @Override
                protected boolean hasChanges(Account newContent, Account oldContent) {
                    return super.hasChanges(newContent, oldContent);
                }
            });
        }
    }

    /**
     * Opens the add-payment flow through the listener and reacts to its three outcomes.
     */
    private void presentAddPaymentMethod() {
        listener.get().presentAddPaymentMethod(new AddPaymentMethodListener() {
            @Override
            public void failed(String message) {
                // The alert title is a fixed English string; only the message comes from the
                // failing flow.
                listener.get().presentAlert(new Alert("Could not add payment method", message));
            }

            @Override
            public void cancelled() {

            }

            @Override
            public void completed(String stripeToken, String cardNumberSuffix, Account.PaymentMethod method) {
                // The new payment details replace the current content, with null as the fourth
                // argument. A change of payment method then makes requiresRebuild rebuild the
                // payment rows.
                setContent(getContent().withCardDetails(stripeToken, cardNumberSuffix, method, null));
            }
        });
    }

    /**
     * Dialog that sends the sign-up request and drives its states. After a duplicate e-mail or
     * mobile error it switches to recovering the existing account instead of registering.
     */
    static class RegistrationDialogPresenter extends RequestDialogPresenter {

        /**
         * Only requestFailed sets these flags, and nothing in this class clears them. Once one is
         * set, later completions and button presses follow the recovery path.
         */
        protected boolean emailTaken, mobileTaken;
        private final Account account;
        private final AccountDetailsProvider provider;
        private final LocalisationProvider localiser;
        private final EventBus eventBus;

        /**
         * Convenience constructor that obtains the provider, localiser and event bus from the
         * container.
         */
        protected RegistrationDialogPresenter(Account account, String title, String failureTitle) {
            this(Container.obtain(AccountDetailsProvider.class), Container.obtain(LocalisationProvider.class), Container.obtain(EventBus.class), account, title, failureTitle);
        }

        @VisibleForTesting
        RegistrationDialogPresenter(AccountDetailsProvider provider, LocalisationProvider localiser, EventBus eventBus, Account account, String title, String failureTitle) {
            super(title, failureTitle);
            this.account = account;
            this.provider = provider;
            this.localiser = localiser;
            this.eventBus = eventBus;
        }

        @Override
        protected void sendRequest() {
            // Commits the account captured at construction, with this dialog as the request
            // callback.
            provider.commitContent(account, this);
        }

        @Override
        protected void requestDidComplete(Object response) {
            // Registration is only treated as complete when no clash was flagged. A completion
            // after a clash belongs to the recovery request instead.
            if (!emailTaken && !mobileTaken) {
                registrationComplete();
            }
        }

        /**
         * Removes the container bindings of the order list and account details presenters before
         * publishing the event, then announces completion with false. The anonymous subclass in
         * build adds the delayed dismissal on top.
         */
        protected void registrationComplete() {
            Container.unbind(OrderListPresenter.class);
            Container.unbind(AccountDetailsPresenter.class);
            eventBus.publish(new RegistrationCompleteEvent(false));
        }

        @Override
        public void requestCompleted(Object response, Request request) {
            // With no clash this is the normal success path. After a clash, the completed request
            // is the recovery one, so the dialog shows the check-your-inbox state instead.
            if (!emailTaken && !mobileTaken) {
                super.requestCompleted(response, request);
            } else {
                updateState(3, localiser.localise("regdp_check_in_box_title"), localiser.localise("regdp_check_in_box_message"), null);
            }
        }

        @Override
        public void requestFailed(RequestException e, boolean isRetry, Request request) {
            // Only a first attempt, not a retry, reporting a taken e-mail or mobile is turned into
            // the account-exists state; every other failure goes to the base handling. If both are
            // reported, only emailTaken is set, so recovery later goes by e-mail.
            if(!isRetry && (e.getBoolValue("emailTaken") || e.getBoolValue("mobileTaken"))) {
                if(e.getBoolValue("emailTaken")) {
                    this.emailTaken = true;
                    updateState(2, localiser.localise("regdp_email_account_exists_title"), localiser.localise("regdp_account_exists_message"), localiser.localise("continue_button_label"));
                } else if(e.getBoolValue("mobileTaken")) {
                    this.mobileTaken = true;
                    updateState(2, localiser.localise("regdp_mobile_account_exists_title"), localiser.localise("regdp_account_exists_message"), localiser.localise("continue_button_label"));
                }
            } else {
                super.requestFailed(e, isRetry, request);
            }
        }

        @Override
        public void actionSelected(int action) {
            // With no clash the button keeps its base meaning. After a clash, the continue button
            // shown in the account-exists state starts recovery.
            if (!emailTaken && !mobileTaken) {
                super.actionSelected(action);
            } else {
                // An account already exists: recover it by the e-mail or mobile number that clashed
                updateState(1, localiser.localise("regdp_retrieving_account"), null, localiser.localise("dialog_cancel_button_label"));
                // Recovers by e-mail when emailTaken is set, otherwise by the mobile value, and
                // reuses this dialog as the callback so requestCompleted sees the flags.
                provider.recoverAccount(emailTaken ? account.getEmail() : account.getMobile(), true, this);
            }
        }
    }

}
