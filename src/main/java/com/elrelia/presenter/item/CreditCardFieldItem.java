/*
 * Drives a credit card entry field that turns the typed card number, expiry, CVC and optional
 * postcode into a payment token stored on an Account. Each setter reformats its input through
 * CardFormatter, pushes corrected text and caret positions back through the weak
 * CreditCardFieldItemListener, and then calls refreshToken. refreshToken clears the stored card
 * details and, once every part passes its check, schedules TokenFetcher one second later, so
 * further typing cancels and restarts the wait. The anonymous CreditCardServiceListener receives
 * the tokenize result, storing the token and card suffix as MANUAL_ENTRY details on success or
 * raising an alert through the subclass on failure. Subclasses supply the cardholder name, the
 * alert display and the add-payment-method screen.
 */
package com.elrelia.presenter.item;

import com.google.common.base.Objects;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.CreditCardService;
import com.wellavan.service.CreditCardServiceListener;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.util.CardUtils;
import com.wellavan.util.ModelUtils;
import com.wellavan.util.StripeTextUtils;
import com.elrelia.model.Account;
import com.elrelia.service.CustomerAppConfigurationService;
import com.elrelia.utils.CardFormatter;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Unsubscribe
public abstract class CreditCardFieldItem extends Item<Account, CreditCardFieldItem.CardDetails> {

    public static final String TYPE = "CREDIT_CARD";
    /**
     * All-null details mean there is no usable card: refreshToken and editButtonSelected store
     * them to invalidate the field, and isEditable compares against them by value.
     */
    private static final CardDetails NULL_CARD_DETAILS = new CardDetails(null, null, null);
    /**
     * A single instance is reused so that scheduler.cancelDeferred can find and cancel the fetch
     * scheduled by the previous refreshToken.
     */
    private final TokenFetcher tokenFetcher = new TokenFetcher();

    private final ConfigurationProvider config;
    private final boolean supportsPostcodes;
    private final boolean supportsInlineCreditCardEditing;
    private final CreditCardService creditCardService;
    private final RunLoopScheduler scheduler;

    /**
     * Starts as an empty WeakListener and is replaced by setListener; every view callback goes
     * through listener.get().
     */
    private WeakListener<CreditCardFieldItemListener> listener = new WeakListener<>();

    private String cardNumber = "";
    /**
     * Last brand reported by CardUtils for the card number, kept so setCardNumber only
     * reconfigures the CVC field when the brand actually changes.
     */
    private String cardType = "Unknown";
    private String expiry = "";
    private String postcode = "";
    private String cvc = "";

    public CreditCardFieldItem(String id, String label) {
        this(id, label, null);
    }

    public CreditCardFieldItem(String id, String label, String hint) {
        // Pulls every dependency from the Container and reads both feature flags once here, so
        // later changes to that configuration do not reach an existing item.
        this(id, label, hint, Container.obtain(LocalisationProvider.class), Container.obtain(CreditCardService.class), Container.obtain(ConfigurationProvider.class), Container.obtain(RunLoopScheduler.class), Container.obtain(CustomerAppConfigurationService.class).supportsPostcodes(), Container.obtain(CustomerAppConfigurationService.class).supportsInlineCreditCardEditing());
    }

    public CreditCardFieldItem(final String id, final String label, final String hint, final LocalisationProvider localisation, final CreditCardService creditCardService, final ConfigurationProvider config, final RunLoopScheduler scheduler, final boolean postcodeFieldSupported, final boolean supportsInlineCreditCardEditing) {
        super(id, label, TYPE, hint, true, localisation.localise("mandatory_field_message"));
        this.creditCardService = creditCardService;
        this.config = config;
        this.supportsPostcodes = postcodeFieldSupported;
        this.scheduler = scheduler;
        this.supportsInlineCreditCardEditing = supportsInlineCreditCardEditing;
    }

    public void setListener(final CreditCardFieldItemListener listener) {
        this.listener = new WeakListener<>(listener);
    }

    @Override
    protected final CardDetails getValueFrom(final Account account) {
        return new CardDetails(account.getStripeToken(), account.getCardNumberSuffix(), account.getPaymentMethod());
    }

    @Override
    protected final Account setValueTo(final Account account, final CardDetails value) {
        // Writes token, suffix and method together and passes null as the last withCardDetails
        // argument, so storing NULL_CARD_DETAILS writes nulls for all three.
        return account.withCardDetails(value.getStripeToken(), value.getCardNumberSuffix(), value.getPaymentMethod(), null);
    }

    @Override
    public boolean isValid(final Account account) {
        // The field is valid only when the account has a payment method; for typed cards that is
        // set by the successful tokenize callback.
        return getValueFrom(account).getPaymentMethod() != null;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * cardNumber keeps the text exactly as passed in, while the formatted version is sent back to
     * the view only when it differs and is used for brand detection. Focus with the formatter's
     * caret is requested only for non-empty input.
     */
    public void setCardNumber(final String value, final int currentCaretPosition) {

        this.cardNumber = value;
        final CardFormatter.CardResult cardResult = CardFormatter.formatCardNumber(value, currentCaretPosition);

        if (!cardResult.getFormattedString().equals(value)) {
            listener.get().setCardNumberText(cardResult.getFormattedString(), this);
        }

        // getCVCHint and getCVCLength read cardNumber, which already holds the new value, so the
        // view gets the hint for the new brand before cardType is updated.
        if (!CardUtils.getPossibleCardType(cardResult.getFormattedString()).equals(this.cardType)) {
            listener.get().reconfigureCVCField(getCVCHint(), getCVCLength(), this);
            this.cardType = CardUtils.getPossibleCardType(cardResult.getFormattedString());
        }
        refreshToken();

        if (!value.isEmpty()) {
            listener.get().focusCardNumber(cardResult.getCaretPosition(), this);
        }
    }

    /**
     * Month is the first two characters of the formatted MM/YY text and is read only once a third
     * character exists: "07/2" gives 7, "07" gives null, and non-digits give null.
     */
    private Integer getExpiryMonth() {
        try {
            return expiry.length() > 2 ? Integer.parseInt(expiry.substring(0, 2)) : null;
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Year is the two digits after the slash and needs the full five-character text: "07/29" gives
     * 29, "07/2" gives null.
     */
    private Integer getExpiryYear() {
        try {
            return expiry.length() == 5 ? Integer.parseInt(expiry.substring(3, 5)) : null;
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(final String newText, final int currentCaretPosition) {
        CardFormatter.CardResult result;
        // Detects a deletion of the slash: the old text had one, the new text does not, and the
        // caret sits where the slash was. The digit before the slash is removed with it, e.g.
        // "07/2" with caret 2 becomes "02", formatted with caret 1, and the result is always
        // pushed back because the view's text no longer matches.
        if (expiry.contains("/") && !newText.contains("/") && (currentCaretPosition) == expiry.indexOf("/")) {
            expiry = expiry.substring(0, currentCaretPosition - 1) + expiry.substring(currentCaretPosition + 1);
            result = CardFormatter.formatExpiryDate(expiry, currentCaretPosition - 1);
            expiry = result.getFormattedString();
            listener.get().setExpiryText(expiry, this);
        } else {
            // Normal path: format the new text and push it back only when formatting changed it.
            result = CardFormatter.formatExpiryDate(newText, currentCaretPosition);
            expiry = result.getFormattedString();

            if (!expiry.equals(newText)) {
                listener.get().setExpiryText(expiry, this);
            }
        }

        // Caret restore is skipped when the field is empty.
        if (!expiry.isEmpty()) {
            listener.get().focusExpiry(result.getCaretPosition(), this);
        }

        refreshToken();
    }

    public boolean isPostcodeFieldVisible() {
        return supportsPostcodes;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
        refreshToken();
    }

    public void setCVC(String cvc) {
        this.cvc = cvc;
        refreshToken();
    }

    public String getCVC() {
        return cvc;
    }

    public void retryTokenize() {
        refreshToken();
    }

    public boolean isCardNumberValid() {
        return CardUtils.isValidCardNumber(cardNumber);
    }

    public boolean isExpiryValid() {
        // Requires a month from 1 to 12, a year that has not passed and, within that year, a month
        // that has not passed, all judged against the current Calendar.
        return (getExpiryMonth() != null && getExpiryMonth() >= 1 && getExpiryMonth() <= 12) &&
                (getExpiryYear() != null && !ModelUtils.hasYearPassed(getExpiryYear(), Calendar.getInstance())) &&
                !ModelUtils.hasMonthPassed(getExpiryYear(), getExpiryMonth(), Calendar.getInstance());
    }

    /**
     * The allowed length depends on the brand detected from cardNumber: Unknown allows 3 or 4
     * characters, American Express needs exactly 4, and any other brand exactly 3. The trimmed
     * text must also pass ModelUtils.isWholePositiveNumber. For example, " 1234 " with an unknown
     * brand trims to four characters and passes the length check.
     */
    public boolean isCVCValid() {

        if (StripeTextUtils.isBlank(cvc)) {
            return false;
        }

        final String cvcText = cvc.trim();
        final String cardBrand = CardUtils.getPossibleCardType(cardNumber);

        boolean isCorrectLength;
        if ("Unknown".equals(cardBrand)) {
            isCorrectLength = cvcText.length() >= 3 && cvcText.length() <= 4;
        } else if ("American Express".equals(cardBrand)) {
            isCorrectLength = cvcText.length() == 4;
        } else {
            isCorrectLength = cvcText.length() == 3;
        }

        return ModelUtils.isWholePositiveNumber(cvcText) && isCorrectLength;
    }

    public boolean isPostcodeValid() {
        // The postcode_regex setting is read and compiled on every call, even when postcodes are
        // unsupported, and it must match the whole postcode.
        Pattern pattern = Pattern.compile(config.getStringSetting("postcode_regex"));
        Matcher matcher = pattern.matcher(this.postcode);
        return !supportsPostcodes || matcher.matches();
    }

    /**
     * Called after every input change. The stored value is invalidated first, then any in-flight
     * tokenize and any pending deferred fetch are cancelled, so the stale request and timer are
     * dropped before a new one may be scheduled.
     */
    private void refreshToken() {
        setValue(NULL_CARD_DETAILS, true);
        creditCardService.cancel();
        scheduler.cancelDeferred(tokenFetcher);

        // A required but empty postcode means there is no point fetching a token
        final boolean postcodeValidOrNotSupported = !supportsPostcodes || postcode.length() != 0;

        // Only the postcode's presence is checked here, not postcode_regex. When everything
        // passes, the fetch runs after one second; each further keystroke enters refreshToken
        // again and restarts that second.
        if (isCVCValid() && isExpiryValid() && isCardNumberValid() && postcodeValidOrNotSupported) {
            scheduler.scheduleDeferred(1000L, tokenFetcher);
        }
    }

    private class TokenFetcher implements Runnable {
        @Override
        public void run() {
            // Runs later on the scheduler and reads the fields as they are at that moment, with
            // spaces and hyphens stripped from the card number. Any later edit passes through
            // refreshToken, which cancels this deferred run.
            creditCardService.tokenize(getCardholderName(), StripeTextUtils.removeSpacesAndHyphens(cardNumber), getExpiryMonth(), getExpiryYear(), cvc, postcode, creditCardServiceListener);
        }
    }

    public abstract String getCardholderName();

    @Override
    public String getLabel() {

        // The label reflects the stored payment method; an empty string means no method is stored
        // yet.
        if (getValue() != null && getValue().getPaymentMethod() != null) {
            switch (getValue().getPaymentMethod()) {
                case APPLE_PAY:
                    return localise("cc_applePay");
                case ANDROID_PAY:
                    return "Android Pay";
                case AMAZON_PAY:
                    return "Amazon Pay";
                case PAYPAL:
                    return "PayPal";
                case BUSINESS_ACCOUNT:
                    return localise("Business Account");
                default:
                    // Any other method, including MANUAL_ENTRY, shows the localised cc_card_ending
                    // text.
                    return localise("cc_card_ending");
            }
        }
        return "";

    }

    protected abstract void presentAlert(final Alert alert);

    @Override
    protected void focus() {

        // Checks the parts in the same order as getInvalidLabel and focuses the first invalid one,
        // with the caret at the end of its text. Only a fully valid form falls back to the base
        // focus.
        if (!isCardNumberValid()) {
            listener.get().focusCardNumber(cardNumber.length(), this);
        } else if (!isExpiryValid()) {
            listener.get().focusExpiry(expiry.length(), this);
        } else if (!isCVCValid()) {
            listener.get().focusCVC(this);
        } else if (!isPostcodeValid()) {
            listener.get().focusPostcode(this);
        } else {
            super.focus();
        }

    }

    @Override
    protected String getInvalidLabel() {

        if (!isCardNumberValid()) {
            return localise("cc_card_number_hint");
        } else if (!isExpiryValid()) {
            return localise("cc_expiry");
        } else if (!isCVCValid()) {
            return localise("cc_cvc_hint");
        } else if (!isPostcodeValid()) {
            return localise("cc_postcode");
        }

        return super.getInvalidLabel();
    }

    protected abstract void presentAddPaymentMethod();

    public String getCardNumberSuffix() {
        // The suffix is shown only for typed cards, and other payment methods give an empty
        // string; getValue() must not be null here.
        return getValue().getPaymentMethod() == Account.PaymentMethod.MANUAL_ENTRY ? getValue().getCardNumberSuffix() : "";
    }

    public int getCardNumberFieldMaxLength() {

        String cardBrand = CardUtils.getPossibleCardType(cardNumber);

        if (cardBrand.equals("American Express") || cardBrand.equals("Diners Club")) {
            return 17;
        } else {
            return 19;
        }

    }

    public String getPostcodeHint() {
        return localise("cc_postcode");
    }

    public String getCVCHint() {
        String cardBrand = CardUtils.getPossibleCardType(cardNumber);

        return localise(cardBrand.equals("Unknown") ? "cc_cvc_hint" : cardBrand.equals("American Express") ? "1234" : "123");
    }

    public void editButtonSelected() {
        // With inline editing, the stored card is discarded and the view's inputs are unlocked and
        // blanked, the postcode only when it is shown. Otherwise the subclass opens a separate
        // add-payment-method flow.
        if (this.supportsInlineCreditCardEditing) {
            setValue(NULL_CARD_DETAILS, true); // Clear the current card details
            listener.get().cardInputEditable(true, this);
            listener.get().setCardNumberText("", this);
            listener.get().setExpiryText("", this);
            listener.get().setCVCText("", this);

            if (supportsPostcodes) {
                listener.get().setPostcodeText("", this);
            }

        } else {
            presentAddPaymentMethod();
        }
    }

    public boolean isEditable() {
        // Reports editable only with inline editing and no stored card details, so after a
        // successful tokenize it stays false until editButtonSelected clears the value.
        return supportsInlineCreditCardEditing && getValue().equals(NULL_CARD_DETAILS);
    }

    public int getCVCLength() {
        // The allowed CVC length is the character count of the localised hint, so it agrees with
        // isCVCValid only if the localised "1234" and "123" keys keep four and three characters.
        return getCVCHint().length();
    }

    public String getMonthYearHint() {
        return localise("cc_month_year_hint");
    }

    public String getCardNumberHint() {
        return localise("cc_card_number_hint");
    }

    public String getRetryButtonText() {
        return localise("cc_retry_button");
    }

    public String getEditButtonText() {
        return localise("cc_edit_button");
    }

    /**
     * Receives tokenize progress; every path reports the loading state to the view, with the error
     * flag set only on failure.
     */
    private CreditCardServiceListener creditCardServiceListener = new CreditCardServiceListener() {
        @Override
        public void started() {
            listener.get().loadingStateChanged(true, false, CreditCardFieldItem.this);
        }

        @Override
        public void failed(final String reason) {
            listener.get().loadingStateChanged(false, true, CreditCardFieldItem.this);
            presentAlert(new Alert("Could not verify your card", reason));
        }

        @Override
        public void completed(final String stripeToken, final String cardNumberSuffix) {
            // The only place that stores real card details, marking them MANUAL_ENTRY so that
            // isValid and getCardNumberSuffix treat them as a typed card.
            setValue(new CardDetails(stripeToken, cardNumberSuffix, Account.PaymentMethod.MANUAL_ENTRY), true);
            listener.get().loadingStateChanged(false, false, CreditCardFieldItem.this);
        }

        @Override
        public void cancelled() {
            listener.get().loadingStateChanged(false, false, CreditCardFieldItem.this);
        }
    };

    /**
     * Immutable holder for the token, card suffix and payment method that this item reads from and
     * writes to the Account.
     */
    protected static class CardDetails {

        private final String stripeToken;
        private final String cardNumberSuffix;
        private final Account.PaymentMethod method;

        public CardDetails(final String stripeToken, final String cardNumberSuffix, final Account.PaymentMethod method) {
            this.stripeToken = stripeToken;
            this.cardNumberSuffix = cardNumberSuffix;
            this.method = method;
        }

        public String getCardNumberSuffix() {
            return cardNumberSuffix;
        }

        public String getStripeToken() {
            return stripeToken;
        }

        public Account.PaymentMethod getPaymentMethod() {
            return method;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // Equality is by value with null-safe field comparison, so any all-null instance
            // equals NULL_CARD_DETAILS; because getClass is compared, a subclass instance never
            // equals a base instance.
            if (o == null || getClass() != o.getClass()) return false;

            final CardDetails that = (CardDetails) o;
            return Objects.equal(stripeToken, that.stripeToken) &&
                    Objects.equal(cardNumberSuffix, that.cardNumberSuffix) &&
                    method == that.method;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(stripeToken, cardNumberSuffix, method);
        }
    }
}
