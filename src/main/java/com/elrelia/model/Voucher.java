/*
 * Holds a discount voucher built from a JSON object by fromJSON, which always leaves the code null
 * and expired false. The copy constructor attaches a code and recomputes expired against the
 * current time from the source's expiry. applyTo turns an order total into the discounted total.
 * equals and hashCode compare monetary fields by numeric value rather than scale. readResolve
 * replaces a deserialized instance whose Date field expiryDate is set with one built from that
 * Date.
 */
package com.elrelia.model;

import com.google.common.base.Strings;
import com.wellavan.ioc.Container;
import com.wellavan.request.JSONSerializable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Voucher implements Serializable, JSONSerializable {
    private static final long serialVersionUID = -4061749438455128390L;

    private static final String JSON_EXPIRY_DATE = "end_date";
    private static final String JSON_TEXT = "title";
    private static final String JSON_ID = "id";
    private static final String JSON_MINIMUM_ORDER_VALUE = "order_value";
    private static final String JSON_DISCOUNT_PERCENTAGE = "discount_percent";
    private static final String JSON_DISCOUNT_AMOUNT = "discount_value";
    private static final String JSON_CODE = "code";
    private static final String JSON_TRACKING_URL = "tracking_url";
    private static final String JSON_PRODUCT = "product";
    private static final String JSON_MAX_QUANTITY = "max_quantity";
    private static final String JSON_DEFAULT_QUANTITY = "default_quantity";

    /**
     * Every constructor sets this to null, so it is non-null only when read from a serialized
     * stream that carries it; readResolve then turns it into expiresAt.
     */
    private final Date expiryDate;
    private final DateTime expiresAt;
    private final String text;
    private final long id;
    private final BigDecimal minimumOrderValue;
    private final BigDecimal discountPercentage;
    private final BigDecimal discountAmount;
    private final String code;
    private final String trackingUrl;
    /**
     * A snapshot taken at construction that is not re-evaluated as time passes; fromJSON stores
     * false whatever the end date is.
     */
    private final boolean expired;
    private final Product product;
    private final int maxQuantity;
    private final int defaultQuantity;

    public Voucher(Voucher voucher, String code) {
        // expired is recomputed against the clock at copy time, so copying a voucher whose end
        // date has passed yields expired true even though fromJSON stored false.
        this(voucher.getId(), code, voucher.getText(), voucher.getExpiryDate(), voucher.getExpiryDate().isBeforeNow(),
                voucher.getMinimumOrderValue(), voucher.getDiscountPercentage(), voucher.getDiscountAmount(),
                voucher.getTrackingUrl(), voucher.product, voucher.maxQuantity, voucher.defaultQuantity);
    }

    /**
     * Monetary fields are read as strings and passed to new BigDecimal, which keeps their exact
     * decimal digits. end_date is parsed with the DateTimeFormatter from Container, so one must be
     * registered before this runs. Missing quantity keys default to 1. Null percentage, amount,
     * tracking URL or product yield null fields.
     */
    public static Voucher fromJSON(JSONObject jsonVoucher) throws JSONException, ParseException {
        long id = jsonVoucher.getLong(JSON_ID);
        String text = jsonVoucher.getString(JSON_TEXT);
        String endDateString = jsonVoucher.getString(JSON_EXPIRY_DATE);
        DateTime endDate = DateTime.parse(endDateString, Container.obtain(DateTimeFormatter.class));
        BigDecimal minimumOrderValue = new BigDecimal(jsonVoucher.getString(JSON_MINIMUM_ORDER_VALUE));
        BigDecimal discountPercentage = jsonVoucher.isNull(JSON_DISCOUNT_PERCENTAGE) ? null : new BigDecimal(jsonVoucher.getString(JSON_DISCOUNT_PERCENTAGE));
        BigDecimal discountAmount = jsonVoucher.isNull(JSON_DISCOUNT_AMOUNT) ? null : new BigDecimal(jsonVoucher.getString(JSON_DISCOUNT_AMOUNT));
        String trackingUrl = jsonVoucher.isNull(JSON_TRACKING_URL) ? null : jsonVoucher.getString(JSON_TRACKING_URL);
        Product product = jsonVoucher.isNull(JSON_PRODUCT) ? null : Product.fromJSON(jsonVoucher.getJSONObject(JSON_PRODUCT));
        int quantity = jsonVoucher.optInt(JSON_MAX_QUANTITY, 1);
        int defaultQuantity = jsonVoucher.optInt(JSON_DEFAULT_QUANTITY, 1);

        return new Voucher(id, null, text, endDate, false, minimumOrderValue, discountPercentage, discountAmount,
                trackingUrl, product, quantity, defaultQuantity);
    }

    Voucher(long id, String code, String text, DateTime expiresAt, boolean expired, BigDecimal minimumOrderValue, BigDecimal discountPercentage, BigDecimal discountAmount, String trackingUrl, Product product, int maxQuantity, int defaultQuantity) {
        this.id = id;
        this.code = code;
        this.text = text;
        this.expiresAt = expiresAt;
        this.expired = expired;
        this.minimumOrderValue = minimumOrderValue;
        this.discountPercentage = discountPercentage;
        this.discountAmount = discountAmount;
        this.trackingUrl = trackingUrl;
        this.product = product;
        this.maxQuantity = maxQuantity;
        this.defaultQuantity = defaultQuantity;
        this.expiryDate = null;
    }

    /**
     * Keeps the same instance when expiryDate is null; otherwise builds a replacement whose
     * expiresAt wraps the Date and whose expired flag compares it with the current time.
     */
    private Object readResolve() throws ObjectStreamException {
        return expiryDate == null ? this : new Voucher(id, code, text, new DateTime(expiryDate), expiryDate.compareTo(new Date()) < 0,
                minimumOrderValue, discountPercentage, discountAmount, trackingUrl, product, maxQuantity, defaultQuantity);
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public DateTime getExpiryDate() {
        return expiresAt;
    }

    public boolean isExpired() {
        return expired;
    }

    public BigDecimal getMinimumOrderValue() {
        return minimumOrderValue;
    }

    public BigDecimal getDiscountPercentage() {
        return discountPercentage;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    /**
     * A null code, as on every fromJSON result, comes back as an empty string; equals and
     * toJSONObject still see the raw null.
     */
    public String getCode() {
        return Strings.nullToEmpty(code);
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonVoucher = new JSONObject();
        jsonVoucher.put(JSON_ID, id);
        jsonVoucher.put(JSON_CODE, code);
        jsonVoucher.put(JSON_TEXT, text);
        jsonVoucher.put(JSON_MINIMUM_ORDER_VALUE, minimumOrderValue);
        jsonVoucher.put(JSON_DISCOUNT_PERCENTAGE, discountPercentage);
        jsonVoucher.put(JSON_DISCOUNT_AMOUNT, discountAmount);
        return jsonVoucher;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Voucher)) return false;

        Voucher voucher = (Voucher) o;

        if (id != voucher.id) return false;
        if (code != null ? !code.equals(voucher.code) : voucher.code != null) return false;
        if (discountAmount != null ? discountAmount.compareTo(voucher.discountAmount) != 0 : voucher.discountAmount != null)
            return false;
        if (discountPercentage != null ? discountPercentage.compareTo(voucher.discountPercentage) != 0 : voucher.discountPercentage != null)
            return false;
        if (minimumOrderValue != null ? minimumOrderValue.compareTo(voucher.minimumOrderValue) != 0 : voucher.minimumOrderValue != null)
            return false;
        if (text != null ? !text.equals(voucher.text) : voucher.text != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, hashing amounts through valueHash so compareTo-equal
        // values hash alike.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + valueHash(minimumOrderValue);
        result = 31 * result + valueHash(discountPercentage);
        result = 31 * result + valueHash(discountAmount);
        return result;
    }

    /**
     * Stripping trailing zeros maps 5.0 and 5.00 both to 5 before hashing; zero in any scale maps
     * straight to 0.
     */
    private static int valueHash(BigDecimal value) {
        return value == null || value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
    }

    /**
     * Returns the order total after the discount. A null discountAmount or discountPercentage
     * counts as zero.
     */
    public BigDecimal applyTo(BigDecimal orderTotal, List<OrderItem> orderItems,
                              Map<Long, BigDecimal> customProductPrices, BigDecimal latestCredit) {
        BigDecimal usedCredit = BigDecimal.ZERO;
        BigDecimal reductionThreshold = BigDecimal.ZERO;
        BigDecimal nonDiscountableThresholdValue = BigDecimal.ZERO;

        // An expired voucher leaves usedCredit at zero. The final min then caps the reduction at
        // zero, so with a non-negative discountAmount and a percentage up to 100 the total comes
        // back unchanged, only set to scale 2.
        if (!expired)
            if (product != null) {
                // Only the first item whose product id matches counts. Credit is the voucher
                // product's own price times the quantity capped at maxQuantity: price 3.00,
                // quantity 5, maxQuantity 2 gives 6.00. No match leaves zero.
                for (OrderItem orderItem : orderItems) {
                    if (orderItem.getProduct().getId() == product.getId()) {
                        usedCredit = product.getPrice().multiply(
                                new BigDecimal(Math.min(maxQuantity, orderItem.getQuantity().intValue())));
                        break;
                    }
                }
            } else {
                // Sums every item's total at its custom price, and separately the totals of
                // non-discountable items.
                for (OrderItem orderItem : orderItems) {
                    reductionThreshold = reductionThreshold.add(orderItem.getTotalPrice(
                            customProductPrices.get(orderItem.getProduct().getId())));
                    if (!orderItem.getProduct().isDiscountable())
                        nonDiscountableThresholdValue = nonDiscountableThresholdValue.add(orderItem.getTotalPrice(
                                customProductPrices.get(orderItem.getProduct().getId())));
                }

                // The base is raised to minimumOrderValue minus latestCredit when that is larger,
                // and then non-discountable totals are taken off. For example, items 50 with 10
                // non-discountable, minimum 60 and credit 0 give a base of 60 and usedCredit 50.
                reductionThreshold = reductionThreshold.max(minimumOrderValue.subtract(latestCredit));
                usedCredit = reductionThreshold.subtract(nonDiscountableThresholdValue);
            }

        // The reduction is (usedCredit − discountAmount) × percentage/100 + discountAmount, capped
        // at usedCredit, and the result is rounded up to cents. The percentage fraction is itself
        // rounded up to two places, so 12.5 becomes 0.13. Worked case: usedCredit 50, amount 5,
        // percentage 10, total 50 gives 45 × 0.10 + 5 = 9.50, so the result is 40.50.
        return orderTotal.subtract(usedCredit.subtract(discountAmount)
                .multiply(discountPercentage.divide(new BigDecimal(100), 2, BigDecimal.ROUND_CEILING))
                .add(discountAmount).min(usedCredit)).setScale(2, BigDecimal.ROUND_CEILING);
    }

    public Product getProduct() {
        return product;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public int getDefaultQuantity() {
        return defaultQuantity;
    }
}
