/*
 * Immutable customer account that is read from server JSON, made from a bare id, or copied with
 * new payment data, and then written back as JSON for requests. Every change goes through a
 * with... method that calls the full constructor again, so an instance never mutates. Some values
 * come from the IoC container: a missing referral link falls back to a configuration setting, and
 * the mobile number is formatted against the device's network country when it is written out.
 * Equality uses only id and update time, and Java deserialization passes through readResolve so
 * the prepaid map is never null.
 */
package com.elrelia.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.request.JSONSerializable;
import com.wellavan.service.DeviceInformation;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Unsubscribe
public class Account implements Serializable, JSONSerializable {

    private static final long serialVersionUID = -5036932853916065316L;
    private static final String JSON_ID = "id";
    private static final String JSON_EMAIL = "email";
    private static final String JSON_PHONE = "phone";
    private static final String JSON_FIRST_NAME = "first_name";
    private static final String JSON_LAST_NAME = "last_name";
    private static final String JSON_DOB = "date_of_birth";
    private static final String JSON_GENDER = "gender";
    private static final String JSON_CARD_NUMBER_SUFFIX = "card_number_suffix";
    private static final String JSON_PAYMENT_TOKEN = "payment_token";
    private static final String JSON_CARD_ORIGIN = "card_origin";
    private static final String JSON_OPT_IN = "opt_in";
    private static final String JSON_TERMS_ACCEPTED = "primary_terms_accepted";
    private static final String JSON_SECONDARY_TERMS_ACCEPTED = "secondary_terms_accepted";
    private static final String JSON_REFERRAL_CODE = "referral_code";
    private static final String JSON_REFERRAL_LINK = "referral_link";
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd";
    private static final String JSON_UPDATED_AT = "updated_at";

    /**
     * Server code for male; any other integer gender read from JSON gives false, and toJSONObject
     * writes 1 or 0 back.
     */
    private static final int GENDER_MALE = 1;
    private final long id;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String mobileNumber;
    private final LocalDate birthDate;
    /**
     * Boxed so that null can mean gender not given, which isGenderSet reports and toJSONObject
     * turns into an absent key.
     */
    private final Boolean male;
    /**
     * Never read from JSON; only the constructor and withCardDetails supply it.
     */
    @Nullable
    private final String stripeToken;
    private final String cardNumberSuffix;
    private final PaymentMethod paymentMethod;
    private final boolean optIn;
    /**
     * Transient, so after Java deserialization both terms flags come back false whatever they held
     * when written.
     */
    private final transient boolean termsAccepted;
    private final transient boolean secondaryTermsAccepted;
    private final String referralCode;
    private final String referralLink;
    /**
     * Part of equality, together with id.
     */
    private final DateTime updatedAt;
    @Nullable
    private final String password;
    /**
     * Filled from the prepaid_items array in fromJSON; readResolve replaces a null map left by
     * deserialization with an empty one.
     */
    private final Map<Long, BigDecimal> prepaidQuantityMap;
    @Nullable
    private final String attributionChannel;

    public Account(long id,
                   String firstName,
                   String lastName,
                   String email,
                   String mobileNumber,
                   LocalDate birthDate,
                   Boolean male,
                   String stripeToken,
                   String cardNumberSuffix,
                   PaymentMethod paymentMethod,
                   boolean optIn,
                   boolean termsAccepted,
                   boolean secondaryTermsAccepted,
                   String referralCode,
                   String referralLinkOverride,
                   DateTime updatedAt,
                   String password,
                   Map<Long, BigDecimal> prepaidQuantityMap,
                   @Nullable String attributionChannel) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobileNumber = mobileNumber;
        this.birthDate = birthDate;
        this.male = male;
        this.stripeToken = stripeToken;
        this.cardNumberSuffix = cardNumberSuffix;
        this.paymentMethod = paymentMethod;
        this.optIn = optIn;
        this.termsAccepted = termsAccepted;
        this.secondaryTermsAccepted = secondaryTermsAccepted;
        this.referralCode = referralCode;
        // A null override falls back to the facebook_referral_link setting; getReferralLink later
        // turns a null result into an empty string.
        this.referralLink = referralLinkOverride == null ? Container.obtain(ConfigurationProvider.class).getStringSetting("facebook_referral_link") : referralLinkOverride;
        this.updatedAt = updatedAt;
        this.password = password;
        this.prepaidQuantityMap = prepaidQuantityMap;
        this.attributionChannel = attributionChannel;
    }

    /**
     * Asks the device only about the three wallet methods; every other method, such as manual
     * entry or cash, counts as supported.
     */
    public static boolean isSupportedOnCurrentDevice(PaymentMethod method) {
        switch(method) {
            case APPLE_PAY:
                return Container.obtain(DeviceInformation.class).supportsApplePay();
            case ANDROID_PAY:
                return Container.obtain(DeviceInformation.class).supportsAndroidPay();
            case AMAZON_PAY:
                return Container.obtain(DeviceInformation.class).supportsAmazonPay();
            default:
                return true;
        }
    }

    /**
     * Placeholder account carrying only an id: empty name, email and phone, no payment method,
     * terms not accepted, opt-in from the opt_in_checked setting, and the update time set to now.
     * Because updatedAt is now, two such accounts with the same id are equal only if they were
     * made in the same millisecond.
     */
    public static Account fromID(long id) {
        return new Account(id,
                "",
                "",
                "",
                "",
                null,
                null,
                null,
                null,
                null,
                Container.obtain(ConfigurationProvider.class).getBooleanSetting("opt_in_checked"),
                false,
                false,
                null,
                null,
                DateTime.now(),
                null,
                Collections.<Long, BigDecimal>emptyMap(),
                null);
    }

    /**
     * Required keys are read with get... and throw JSONException when absent. Date of birth and
     * gender may be JSON null, card_origin may be missing, and opt_in counts only when it equals
     * 1. For example, a card_origin of android_pay is upper-cased to ANDROID_PAY, while an unknown
     * name makes valueOf throw. Both terms flags are set true, and the payment token, password and
     * attribution channel are never read.
     */
    public static Account fromJSON(JSONObject json) throws JSONException, ParseException {
        Map<Long, BigDecimal> prepaidQuantityMap = new HashMap<>();
        JSONArray orderItemsArray = json.optJSONArray("prepaid_items");
        // optJSONArray gives null when prepaid_items is missing. The map is handed over to be
        // filled from the array.
        OrderItem.getOrderItemsFromJSONArray(orderItemsArray, prepaidQuantityMap);

        return new Account(json.getInt(JSON_ID),
                json.getString(JSON_FIRST_NAME),
                json.getString(JSON_LAST_NAME),
                json.getString(JSON_EMAIL),
                json.getString(JSON_PHONE),
                json.isNull(JSON_DOB) ? null : LocalDate.parse(json.getString(JSON_DOB)),
                json.isNull(JSON_GENDER) ? null : json.getInt(JSON_GENDER) == GENDER_MALE,
                null,
                json.getString(JSON_CARD_NUMBER_SUFFIX),
                json.has(JSON_CARD_ORIGIN) ? PaymentMethod.valueOf(json.getString(JSON_CARD_ORIGIN).toUpperCase(Locale.US)) : null,
                json.optInt(JSON_OPT_IN) == 1,
                true,
                true,
                json.getString(JSON_REFERRAL_CODE),
                json.optString(JSON_REFERRAL_LINK, null),
                DateTime.parse(json.getString(JSON_UPDATED_AT), Container.obtain(DateTimeFormatter.class)),
                null,
                prepaidQuantityMap,
                null
        );
    }

    /**
     * Java serialization hook. An instance whose prepaidQuantityMap came back null is replaced by
     * a copy holding an empty map, so callers never get null from a deserialized account. The
     * transient terms flags are already false here and stay false in the copy.
     */
    private Object readResolve() throws ObjectStreamException {
        if (this.prepaidQuantityMap != null) {
            return this;
        }
        return new Account(
                id,
                firstName,
                lastName,
                email,
                mobileNumber,
                birthDate,
                male,
                stripeToken,
                cardNumberSuffix,
                paymentMethod,
                optIn,
                termsAccepted,
                secondaryTermsAccepted,
                referralCode,
                referralLink,
                updatedAt,
                password,
                Collections.<Long, BigDecimal>emptyMap(),
                attributionChannel);
    }

    /**
     * An id of 0, as in unsaved accounts, is left out. Gender and the three flags become 1 or 0,
     * and referral code, link, password and attribution channel are written only when present.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        if( id != 0 ){
            json.put(JSON_ID, id);
        }

        json.put(JSON_EMAIL, email);
        // The phone is sent in E.164 form when it parses, otherwise exactly as stored.
        json.put(JSON_PHONE, getMobile());
        json.put(JSON_FIRST_NAME, firstName);
        json.put(JSON_LAST_NAME, lastName);

        if (birthDate != null) {
            json.put(JSON_DOB, birthDate.toString());
        }

        if (male != null) {
            json.put(JSON_GENDER, male ? 1 : 0);
        }

        json.put(JSON_CARD_NUMBER_SUFFIX, cardNumberSuffix);
        // org.json drops the key when put is given null, so an account without a token sends no
        // payment_token.
        json.put(JSON_PAYMENT_TOKEN, stripeToken);
        // Lower-cased to match the upper-casing in fromJSON, so ANDROID_PAY goes out as
        // android_pay.
        json.put(JSON_CARD_ORIGIN, paymentMethod.name().toLowerCase(Locale.US));

        json.put(JSON_OPT_IN, optIn ? 1 : 0);
        json.put(JSON_TERMS_ACCEPTED, termsAccepted ? 1 : 0);
        json.put(JSON_SECONDARY_TERMS_ACCEPTED, secondaryTermsAccepted ? 1 : 0);

        // Skips an empty code as well as a null one.
        if (!Strings.isNullOrEmpty(referralCode)) {
            json.put(JSON_REFERRAL_CODE, referralCode);
        }

        if( referralLink != null ){
            json.put(JSON_REFERRAL_LINK, referralLink);
        }

        if( password != null ){
            json.put("password", password);
        }

        if (attributionChannel != null) {
            json.put("attribution_channel", attributionChannel);
        }

        return json;
    }

    /**
     * Only the payment method changes. updatedAt is kept, so the copy still equals the original.
     * The referral link is passed through getReferralLink, so a null link becomes an empty string
     * instead of falling back to the setting.
     */
    public Account withPaymentMethod(PaymentMethod paymentMethod) {
        return new Account(
                getId(),
                getFirstName(),
                getLastName(),
                getEmail(),
                getMobileNumber(),
                getDateOfBirth(),
                isMale(),
                getStripeToken(),
                getCardNumberSuffix(),
                paymentMethod,
                isOptIn(),
                isTermsAccepted(),
                isSecondaryTermsAccepted(),
                getReferralCode(),
                getReferralLink(),
                getModified(),
                getPassword(),
                getPrepaidQuantityMap(),
                getAttributionChannel()
        );
    }

    /**
     * Replaces token, card suffix, method and password, and resets updatedAt to now, so the result
     * no longer equals the account it was made from.
     */
    public Account withCardDetails(String stripeToken, String cardNumberSuffix, PaymentMethod paymentMethod, String accountPassword) {
        return new Account(
                getId(),
                getFirstName(),
                getLastName(),
                getEmail(),
                getMobileNumber(),
                getDateOfBirth(),
                isMale(),
                stripeToken,
                cardNumberSuffix,
                paymentMethod,
                isOptIn(),
                isTermsAccepted(),
                isSecondaryTermsAccepted(),
                getReferralCode(),
                getReferralLink(),
                DateTime.now(),
                accountPassword,
                getPrepaidQuantityMap(),
                getAttributionChannel()
        );
    }

    /**
     * Returns null for a null or empty number. Otherwise the number is parsed with the upper-cased
     * network country as the default region and formatted as E.164, so 07700 900123 with country
     * gb gives +447700900123. A number that fails to parse is returned unchanged.
     */
    public String getMobile() {
        if (Strings.isNullOrEmpty(mobileNumber)) {
            return null;
        }

        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            return phoneNumberUtil.format(
                    phoneNumberUtil.parse(mobileNumber, Container.obtain(DeviceInformation.class).getMobileNetworkCountry().toUpperCase(Locale.US)),
                    PhoneNumberUtil.PhoneNumberFormat.E164
            );
        } catch (NumberParseException ignore) {
            return mobileNumber;
        }
    }

    public DateTime getModified() {
        return this.updatedAt;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getId() {
        return id;
    }

    /**
     * Only positive ids count as stored on the server; fromID(0) gives an account that is not
     * existing.
     */
    public boolean isExisting() {
        return this.id > 0;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public LocalDate getDateOfBirth() {
        return birthDate;
    }

    public Boolean isMale() {
        return male;
    }

    public boolean isGenderSet() {
        return this.male != null;
    }

    @Nullable
    public String getStripeToken() {
        return stripeToken;
    }

    public String getCardNumberSuffix() {
        return cardNumberSuffix;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Never null; a missing code reads as an empty string.
     */
    public String getReferralCode() {
        return Strings.nullToEmpty(referralCode);
    }

    public String getReferralLink() {
        return Strings.nullToEmpty(referralLink);
    }

    public boolean isOptIn() {
        return optIn;
    }

    public boolean isTermsAccepted() {
        return this.termsAccepted;
    }

    public boolean isSecondaryTermsAccepted() {
        return secondaryTermsAccepted;
    }

    /**
     * Folds the high and low 32 bits of id together. Leaving updatedAt out still fits equals,
     * because equal accounts always share an id.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public Map<Long, BigDecimal> getPrepaidQuantityMap() {
        return prepaidQuantityMap;
    }

    /**
     * Two accounts match when both id and update time match; names, contact details and payment
     * data are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        if (id != account.id) return false;
        if (!Objects.equal(this.updatedAt, account.updatedAt)) return false;

        return true;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getAttributionChannel() {
        return attributionChannel;
    }

    /**
     * Constants travel as lower-cased card_origin strings and are read back by upper-casing, so
     * renaming one changes the wire value.
     */
    public enum PaymentMethod {
        MANUAL_ENTRY,
        APPLE_PAY,
        ANDROID_PAY,
        AMAZON_PAY,
        BUSINESS_ACCOUNT,
        PAYPAL,
        CASH
    }

}
