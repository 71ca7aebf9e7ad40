/*
 * Immutable merchant settings: minimum order value, transaction fee and the threshold for waiving
 * it, plus locale, time zone, default map position and two feature flags. An instance comes from
 * server JSON, from localised configuration defaults looked up through Container, or from copying
 * an existing merchant with a new zone or new pricing fields. The locale drives all money and
 * percentage formatting. Currency code, separators, symbol and decimal places are derived from it
 * with java.text formatters created on each call.
 */
package com.elrelia.model;

import com.google.common.annotations.VisibleForTesting;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.request.JSONSerializable;
import com.elrelia.service.CustomerAppConfigurationService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

@Unsubscribe
public class Merchant implements Serializable, JSONSerializable {
    /**
     * Keys shared by fromJSON and toJSONObject; waive_fee_threshold and repeat_orders are used as
     * literals instead.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_MINIMUM_ORDER_VALUE = "minimum_order_value";
    private static final String JSON_TRANSACTION_FEE = "transaction_fee";
    private static final String JSON_LOCALE = "locale";
    private static final String JSON_TIMEZONE = "timezone";
    private static final String JSON_DEFAULT_LATITUDE = "default_latitude";
    private static final String JSON_DEFAULT_LONGITUDE = "default_longitude";
    private static final String JSON_UPDATE_AT = "updated_at";
    private static final String JSON_HAS_CASH_PAYMENTS = "has_cash_payments";
    private static final long serialVersionUID = 1322989873899477128L;
    private final long id;
    private final BigDecimal minimumOrderValue;
    private final BigDecimal transactionFee;
    /**
     * Zero when the server sends null or no value, and in the default merchant unless configured.
     */
    private final BigDecimal waiveFeeThreshold;
    private final Locale locale;
    private final DateTimeZone timezone;
    /**
     * Read from repeat_orders, false when absent; fromMerchantWithFields is the only way to change
     * it on a copy.
     */
    private final boolean supportsRepeatOrders;
    private final double defaultLatitude;
    private final double defaultLongitude;
    private final DateTime updatedAt;
    private final boolean hasCashPayments;

    /**
     * Each setting is looked up by key with a fallback. The merchant id and time zone fall back to
     * CustomerAppConfigurationService, the minimum order to 15 and both fee values to zero. A
     * non-numeric id or amount throws NumberFormatException, and an unknown zone id makes
     * DateTimeZone.forID throw. Coordinates are 0,0, repeat orders and cash payments are off, and
     * updatedAt is the moment of the call, so defaults built at different times are not equal.
     */
    public static Merchant defaultMerchant() {
        ConfigurationProvider config = Container.obtain(ConfigurationProvider.class);
        CustomerAppConfigurationService customerAppConfigurationService = Container.obtain(CustomerAppConfigurationService.class);
        return new Merchant(Long.parseLong(config.getLocalisedConfigSetting("default_merchant_id", String.valueOf(customerAppConfigurationService.getDefaultMerchantId()))), new BigDecimal(config
                .getLocalisedConfigSetting("minimum_order_value", "15")), new BigDecimal(config.getLocalisedConfigSetting("transaction_fee", BigDecimal
                .ZERO.toString())), new BigDecimal(config.getLocalisedConfigSetting("waive_fee_threshold", BigDecimal.ZERO.toString())), config.getLocale(), DateTimeZone
                .forID(config.getLocalisedConfigSetting("default_merchant_timezone", customerAppConfigurationService.getDefaultMerchantTimeZone())), false, 0.0d, 0.0d, DateTime.now(),
                false);
    }

    /**
     * Copies every field and swaps only the zone.
     */
    public static Merchant fromMerchantWithTimezone(final Merchant merchant, final DateTimeZone timeZone) {
        return new Merchant(merchant.id, merchant.minimumOrderValue, merchant.transactionFee, merchant.waiveFeeThreshold, merchant.locale, timeZone, merchant.supportsRepeatOrders, merchant
                .defaultLatitude, merchant.defaultLongitude, merchant.updatedAt, merchant.hasCashPayments);
    }

    /**
     * Replaces the three money values, the zone and the repeat-order flag. Id, locale,
     * coordinates, update time and the cash flag are carried over.
     */
    public static Merchant fromMerchantWithFields(final Merchant merchant, final BigDecimal minimumOrderValue, final BigDecimal transactionFee, BigDecimal waiveFeeThreshold, final DateTimeZone
            timeZone, final boolean supportsRepeated) {
        return new Merchant(merchant.id, minimumOrderValue, transactionFee, waiveFeeThreshold, merchant.locale, timeZone, supportsRepeated, merchant.defaultLatitude, merchant.defaultLongitude,
                merchant.updatedAt, merchant.hasCashPayments);
    }

    @VisibleForTesting
    public Merchant(long id, BigDecimal minimumOrderValue, BigDecimal transactionFee, BigDecimal waiveFeeThreshold, Locale locale, DateTimeZone timezoneObject, boolean supportsRepeatOrders, double
            defaultLatitude, double defaultLongitude, DateTime updatedAt, boolean hasCashPayments) {
        this.id = id;
        this.minimumOrderValue = minimumOrderValue;
        this.transactionFee = transactionFee;
        this.waiveFeeThreshold = waiveFeeThreshold;
        this.locale = locale;
        this.timezone = timezoneObject;
        this.supportsRepeatOrders = supportsRepeatOrders;
        this.defaultLatitude = defaultLatitude;
        this.defaultLongitude = defaultLongitude;
        this.updatedAt = updatedAt;
        this.hasCashPayments = hasCashPayments;
    }

    /**
     * Amounts go through get(...).toString(), so both JSON numbers and numeric strings parse, e.g.
     * 15.5 or "15.50". The scale is kept, and equals treats 15.5 and 15.50 as different. The
     * locale must look like language_country, so en_GB becomes language en and country GB. Text
     * without an underscore throws ArrayIndexOutOfBoundsException. A null or missing waive
     * threshold becomes zero, a null or missing cash flag false, and a missing repeat_orders
     * false.
     */
    public static Merchant fromJSON(JSONObject object) throws JSONException, ParseException {
        return new Merchant(object.getInt(JSON_ID), new BigDecimal(object.get(JSON_MINIMUM_ORDER_VALUE).toString()), new BigDecimal(object.get(JSON_TRANSACTION_FEE).toString()), object.isNull
                ("waive_fee_threshold") ? BigDecimal.ZERO : new BigDecimal(object.get("waive_fee_threshold").toString()), new Locale(object.getString
                (JSON_LOCALE).split("_")[0], object.getString(JSON_LOCALE).split("_")[1]), DateTimeZone.forID(object.getString(JSON_TIMEZONE)), object.optBoolean(
                "repeat_orders", false), object.getDouble(JSON_DEFAULT_LATITUDE), object.getDouble(JSON_DEFAULT_LONGITUDE), DateTime.parse(object.getString(JSON_UPDATE_AT), Container
                .obtain(DateTimeFormatter.class)), object.isNull(JSON_HAS_CASH_PAYMENTS) ? false : object.getBoolean(JSON_HAS_CASH_PAYMENTS));
    }

    public long getId() {
        return id;
    }

    public BigDecimal getMinimumOrderValue() {
        return minimumOrderValue;
    }

    public BigDecimal getTransactionFee() {
        return transactionFee;
    }

    public BigDecimal getWaiveFeeThreshold() {
        return waiveFeeThreshold;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Country part of the locale, e.g. GB for en_GB.
     */
    public String getCountry() {
        return locale.getCountry();
    }

    public double getDefaultLatitude() {
        return defaultLatitude;
    }

    public double getDefaultLongitude() {
        return defaultLongitude;
    }

    public DateTimeZone getTimeZone() {
        return timezone;
    }

    public boolean supportsRepeatOrders() {
        return supportsRepeatOrders;
    }

    public boolean hasCashPayments() {
        return hasCashPayments;
    }

    /**
     * Writes only the id, the three amounts, the locale and the zone. Locale and DateTimeZone are
     * stored as objects, which org.json renders through toString, e.g. en_GB and the zone id.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject merchantJson = new JSONObject();

        merchantJson.put(JSON_ID, id);
        merchantJson.put(JSON_MINIMUM_ORDER_VALUE, minimumOrderValue);
        merchantJson.put(JSON_TRANSACTION_FEE, transactionFee);
        merchantJson.put("waive_fee_threshold", waiveFeeThreshold);
        merchantJson.put(JSON_LOCALE, locale);
        merchantJson.put(JSON_TIMEZONE, timezone);

        return merchantJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Merchant merchant = (Merchant) o;

        if (getId() != merchant.getId())
            return false;
        if (Double.compare(merchant.getDefaultLatitude(), getDefaultLatitude()) != 0)
            return false;
        if (Double.compare(merchant.getDefaultLongitude(), getDefaultLongitude()) != 0)
            return false;
        if (supportsRepeatOrders != merchant.supportsRepeatOrders)
            return false;
        if (updatedAt != null ? !updatedAt.equals(merchant.updatedAt) : merchant.updatedAt != null)
            return false;
        if (getMinimumOrderValue() != null ? !getMinimumOrderValue().equals(merchant.getMinimumOrderValue()) : merchant.getMinimumOrderValue() != null)
            return false;
        if (getTransactionFee() != null ? !getTransactionFee().equals(merchant.getTransactionFee()) : merchant.getTransactionFee() != null)
            return false;
        if (getWaiveFeeThreshold() != null ? !getWaiveFeeThreshold().equals(merchant.getWaiveFeeThreshold()) : merchant.getWaiveFeeThreshold() != null)
            return false;
        if (getLocale() != null ? !getLocale().equals(merchant.getLocale()) : merchant.getLocale() != null)
            return false;
        if (hasCashPayments != merchant.hasCashPayments)
            return false;
        return getTimeZone() != null ? getTimeZone().equals(merchant.getTimeZone()) : merchant.getTimeZone() == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals checks with the usual multiply-by-31 scheme, each null
        // reference contributing 0, so equal merchants hash alike.
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + (getMinimumOrderValue() != null ? getMinimumOrderValue().hashCode() : 0);
        result = 31 * result + (getTransactionFee() != null ? getTransactionFee().hashCode() : 0);
        result = 31 * result + (getWaiveFeeThreshold() != null ? getWaiveFeeThreshold().hashCode() : 0);
        result = 31 * result + (getLocale() != null ? getLocale().hashCode() : 0);
        result = 31 * result + (getTimeZone() != null ? getTimeZone().hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(getDefaultLatitude());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(getDefaultLongitude());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (supportsRepeatOrders ? 1 : 0);
        result = 31 * result + (hasCashPayments ? 1 : 0);
        return result;
    }

    /**
     * ISO 4217 code of the locale's country currency, e.g. GBP for en_GB.
     */
    public String getCurrencyCode() {
        return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
    }

    /**
     * Grouping separator for the locale, e.g. a comma for en_GB and a dot for de_DE. The cast
     * expects the locale's number format to be a DecimalFormat.
     */
    public String getThousandSeparator() {
        return Character.toString(((DecimalFormat) DecimalFormat.getInstance(locale)).getDecimalFormatSymbols().getGroupingSeparator());
    }

    /**
     * Decimal separator for the locale, e.g. a dot for en_GB and a comma for de_DE.
     */
    public String getCurrencySeparator() {
        return Character.toString(((DecimalFormat) DecimalFormat.getInstance(locale)).getDecimalFormatSymbols().getDecimalSeparator());
    }

    /**
     * Takes a value in percentage points; the percent formatter multiplies by 100, so the value is
     * divided by 100 first. A whole value shows no decimals and any fraction shows at least two.
     * In en_GB, 5 gives 5% and 2.5 gives 2.50%.
     */
    public String formatAsPercentage(BigDecimal value) {
        final NumberFormat format = NumberFormat.getPercentInstance(locale);

        if (value.doubleValue() % 1 == 0) {
            format.setMaximumFractionDigits(0);
        } else {
            format.setMinimumFractionDigits(2);
        }

        return format.format(value.doubleValue() / 100);
    }

    /**
     * Three cases in order. A USD currency under any locale other than Locale.US gives US$. A
     * locale equal to the JVM default uses the symbol as that locale shows it. Any other locale
     * uses the symbol as shown in Locale.US.
     */
    public String getCurrencySymbol() {
        final NumberFormat format = NumberFormat.getCurrencyInstance(locale);

        if (format.getCurrency().getCurrencyCode().equalsIgnoreCase("usd") && !locale.equals(Locale.US)) {
            return "US$";
        } else if (locale.equals(Locale.getDefault())) {
            return format.getCurrency().getSymbol();
        } else {
            return format.getCurrency().getSymbol(Locale.US);
        }
    }

    /**
     * getDecimalFormatSymbols returns a copy, so the swapped-in symbol from getCurrencySymbol
     * takes effect only once set back on the formatter. Two decimals are shown when requested or
     * when the value has a fraction, otherwise none. With a £ symbol, 15 gives £15, 15 with
     * alwaysShowDecimalPlaces gives £15.00, and 15.5 gives £15.50. The value is formatted as a
     * double.
     */
    public String formatWithCurrencySymbol(BigDecimal value, boolean alwaysShowDecimalPlaces) {
        final NumberFormat format = NumberFormat.getCurrencyInstance(locale);

        final DecimalFormat dFormat = (DecimalFormat) format;
        DecimalFormatSymbols dfs = dFormat.getDecimalFormatSymbols();
        String currencySymbol = getCurrencySymbol();

        dfs.setCurrencySymbol(currencySymbol);
        dFormat.setDecimalFormatSymbols(dfs);

        if (alwaysShowDecimalPlaces || value.doubleValue() % 1 != 0) {
            format.setMinimumFractionDigits(2);
        } else {
            format.setMaximumFractionDigits(0);
        }

        return format.format(value.doubleValue());
    }
}
