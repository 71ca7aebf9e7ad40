/*
 * Represents a catalogue product parsed from JSON and shown through the Displayable interface.
 * Instances are immutable. fromJSON leaves the formatted price strings null,
 * fromProductWithPricing fills them using a merchant's currency formatting, and
 * fromProductWithUpdatedAt copies with a new timestamp and clears them again. Parsing also builds
 * a per-unit prepaid quantity map by reading nested prepaid_items through OrderItem, which later
 * scales that map by its own quantity. Image URLs are built on demand through a Thumbor instance
 * from the container.
 */
package com.elrelia.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.wellavan.ioc.Container;
import com.wellavan.request.JSONSerializable;
import com.squareup.pollexor.Thumbor;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Displayable, JSONSerializable {
    private static final long serialVersionUID = -8129794754942893653L;

    private static final String JSON_NAME = "name";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_LARGE_IMAGE = "large_image_url";
    private static final String JSON_SMALL_IMAGE = "small_image_url";
    private static final String JSON_CATEGORY_IMAGE = "category_image";
    private static final String JSON_KEYWORDS = "keywords";
    private static final String JSON_UPDATED_AT = "updated_at";
    private static final String JSON_BANNER_TEXT = "banner_text";
    private static final String JSON_CONFIRMATION_MESSAGE = "confirmation_message";
    private static final String JSON_TURNAROUND_TIME = "turnaround_time";
    private static final String JSON_CATEGORY_ID = "category_id";
    private static final String JSON_ID = "id";
    private static final String JSON_PRICE = "price";
    private static final String JSON_ON_OFFER = "on_offer";
    private static final String JSON_PREVIOUS_PRICE = "previous_price";
    private static final String JSON_FULL_DESCRIPTION = "full_description";
    private static final String JSON_DISCOUNTABLE = "discountable";
    private static final String JSON_ILLUSTRATIVE_PRICE = "illustrative_price";

    private final long id;
    private final long categoryId;
    private final String name;
    /**
     * Sort position; JSON parsing falls back to the id when order is absent.
     */
    private final int order;
    private final BigDecimal price;
    private final BigDecimal previousPrice;
    private final String largeImageUrl;
    private final String smallImageUrl;
    private final String categoryImage;
    private final String description;
    private final String fullDescription;
    private final String keywords;
    private final String bannerText;
    private final DateTime updatedAt;
    private final String confirmationMessage;
    private final Duration turnaround;
    private final Schedule schedule;
    private final boolean onOffer;
    private final boolean illustrativePrice;
    /**
     * Holds the inverse of the JSON discountable flag, and isDiscountable negates it back.
     */
    private final Boolean undiscountable;
    /**
     * Null until fromProductWithPricing fills it, and toString prints it as it is, so an unpriced
     * product shows null there.
     */
    private final String formattedPrice;
    private final String formattedPreviousPrice;
    /**
     * Prepaid item counts per unit of this product, keyed by the prepaid product's id.
     */
    private final Map<Long, BigDecimal> prepaidQuantityMap;

    public static Product fromProductWithPricing(Product product, Merchant merchant) {
        // Formats getPrice, so a product without a price is shown as zero.
        String formattedPrice = merchant.formatWithCurrencySymbol(product.getPrice(), false);
        String formattedPreviousPrice;
        // A null previous price becomes an empty string, a zero one becomes null, and any other
        // value is formatted. getFormattedPreviousPrice passes these three outcomes through
        // unchanged.
        if (product.previousPrice == null) {
            formattedPreviousPrice = "";
        } else if (product.previousPrice.signum() == 0) {
            formattedPreviousPrice = null;
        } else {
            formattedPreviousPrice = merchant.formatWithCurrencySymbol(product.previousPrice, false);
        }
        return new Product(product.id, product.categoryId, product.name, product.order, product.price, product.previousPrice,
                product.description, product.fullDescription, product.largeImageUrl, product.smallImageUrl, product.categoryImage,
                product.keywords, product.bannerText, product.updatedAt, product.confirmationMessage,
                product.turnaround, product.schedule, product.onOffer, product.undiscountable, product.isIllustrativePrice(),
                formattedPrice, formattedPreviousPrice, product.prepaidQuantityMap);
    }

    public static Product fromProductWithUpdatedAt(Product product, DateTime updatedAt) {
        // Formatted prices come back null, so pricing has to be applied again to this copy.
        return new Product(product.id, product.categoryId, product.name, product.order, product.price, product.previousPrice,
                product.description, product.fullDescription, product.largeImageUrl, product.smallImageUrl, product.categoryImage,
                product.keywords, product.bannerText, updatedAt, product.confirmationMessage,
                product.turnaround, product.schedule, product.onOffer, product.undiscountable, product.isIllustrativePrice(),
                null, null, product.prepaidQuantityMap);
    }

    /**
     * Arguments are positional, and their order differs from the field order: description and
     * fullDescription come before the image URLs. The map argument is stored as given.
     */
    public Product(long id, long categoryId, String name, int order, BigDecimal price, BigDecimal previousPrice,
                   String description, String fullDescription, String largeImageUrl, String smallImageUrl, String categoryImage,
                   String keywords, String bannerText, DateTime updatedAt, String confirmationMessage,
                   Duration turnaround, Schedule schedule, boolean onOffer, boolean undiscountable, boolean illustrativePrice,
                   String formattedPrice, String formattedPreviousPrice, Map<Long, BigDecimal> prepaidQuantity) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.order = order;
        this.price = price;
        this.previousPrice = previousPrice;
        this.largeImageUrl = largeImageUrl;
        this.smallImageUrl = smallImageUrl;
        this.categoryImage = categoryImage;
        this.description = description;
        this.fullDescription = fullDescription;
        this.keywords = keywords;
        this.bannerText = bannerText;
        this.updatedAt = updatedAt;
        this.confirmationMessage = confirmationMessage;
        this.turnaround = turnaround;
        this.schedule = schedule;
        this.onOffer = onOffer;
        this.illustrativePrice = illustrativePrice;
        this.undiscountable = undiscountable;
        this.formattedPrice = formattedPrice;
        this.formattedPreviousPrice = formattedPreviousPrice;
        this.prepaidQuantityMap = prepaidQuantity;
    }

    public static Product fromJSON(JSONObject json) throws JSONException, ParseException {
        // Filled as a side effect of parsing prepaid_items into order items; the resulting items
        // themselves are discarded.
        Map<Long, BigDecimal> prepaidQuantityMap = new HashMap<>();
        OrderItem.getOrderItemsFromJSONArray(json.optJSONArray("prepaid_items"), prepaidQuantityMap);

        // id, category_id, full_description and updated_at are required. Order defaults to the id,
        // and price and previous_price become null when absent or JSON null. Turnaround defaults
        // to 48 hours. Schedule defaults to ONCE and is upper-cased before lookup, so an unknown
        // name throws. Discountable defaults to true and is stored inverted.
        return new Product(
                json.getLong(JSON_ID),
                json.getLong(JSON_CATEGORY_ID),
                json.optString(JSON_NAME),
                json.optInt("order", json.getInt(JSON_ID)),
                json.isNull(JSON_PRICE) ? null : new BigDecimal(json.getString(JSON_PRICE)),
                json.isNull(JSON_PREVIOUS_PRICE) ? null : new BigDecimal(json.getString(JSON_PREVIOUS_PRICE)),
                json.optString(JSON_DESCRIPTION),
                json.getString(JSON_FULL_DESCRIPTION),
                json.optString(JSON_LARGE_IMAGE),
                json.optString(JSON_SMALL_IMAGE),
                json.optString(JSON_CATEGORY_IMAGE),
                json.optString(JSON_KEYWORDS),
                json.optString(JSON_BANNER_TEXT),
                DateTime.parse(json.getString(JSON_UPDATED_AT), Container.obtain(DateTimeFormatter.class)),
                json.optString(JSON_CONFIRMATION_MESSAGE),
                json.isNull(JSON_TURNAROUND_TIME) ? Duration.standardHours(48) : Duration.parse(json.getString(JSON_TURNAROUND_TIME)),
                Schedule.valueOf(json.optString("schedule", Schedule.ONCE.toString()).toUpperCase()),
                json.optBoolean(JSON_ON_OFFER),
                json.optBoolean(JSON_DISCOUNTABLE, true) == false,
                json.optBoolean(JSON_ILLUSTRATIVE_PRICE),
                null,
                null,
                prepaidQuantityMap);
    }

    // Deserialized instances without a schedule default to ONCE with an empty prepaid map
    private Object readResolve() throws ObjectStreamException {
        if (schedule != null) {
            return this;
        }

        return new Product(id, categoryId, name, order, price, previousPrice,
                description, fullDescription, largeImageUrl, smallImageUrl,
                categoryImage, keywords, bannerText, updatedAt, confirmationMessage,
                turnaround, Schedule.ONCE, onOffer, undiscountable, illustrativePrice, formattedPrice,
                formattedPreviousPrice, Collections.<Long, BigDecimal>emptyMap());
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Sends only id and price, with a missing price written as zero.
        JSONObject json = new JSONObject();
        json.put(JSON_ID, id);
        json.put(JSON_PRICE, getPrice());
        return json;
    }

    @Override
    public String toString() {
        return id + ". " + name + ": " + description + " - " + getFormattedPrice();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Product product = (Product) o;

        // Besides id, compares timestamp, price and both formatted strings, so a priced copy is
        // not equal to its unpriced original. hashCode uses id alone, which stays consistent
        // because equal products share an id.
        return id == product.id
                && Objects.equal(updatedAt, product.updatedAt)
                && Objects.equal(updatedAt, product.updatedAt)
                && Objects.equal(price, product.price)
                && Objects.equal(formattedPrice, product.formattedPrice)
                && Objects.equal(formattedPreviousPrice, product.formattedPreviousPrice);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getParentCategoryId() {
        return categoryId;
    }

    public Map<Long, BigDecimal> getPrepaidQuantityMap() {
        return prepaidQuantityMap;
    }

    @Override
    public int getItemQuantity(Order order) {
        // Delegates to the order, passing this product. The prepaid variant below truncates the
        // order's decimal count to an int.
        return order.getItemQuantity(this);
    }

    @Override
    public int getItemPrepaidQuantity(Order order) {
        return order.getPrepaidQuantity(this).intValue();
    }

    public DateTime getModified() {
        return updatedAt;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getFullDescription() {
        return fullDescription;
    }

    public BigDecimal getPrice() {
        // toJSONObject and pricing read the price through this getter, so a null price appears
        // there as zero.
        return price == null ? BigDecimal.ZERO : price;
    }

    @Override
    public String getLargeImage() {
        return largeImageUrl;
    }

    public String getSmallImage() {
        return smallImageUrl;
    }

    @Override
    public String getCategoryImage() {
        return categoryImage;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getPluralName() {
        return "products";
    }

    @Override
    public boolean isOnOffer() {
        return onOffer;
    }

    @Override
    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Override
    public String getFormattedPreviousPrice() {
        return formattedPreviousPrice;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String getBannerText() {
        return bannerText;
    }

    public String getButtonText() {
        return null;
    }

    public Duration getTurnaround() {
        return turnaround;
    }

    @Override
    public String getCircularImageURL(int sizeInDp) {
        // Returns null when there is no small image. Otherwise it asks Thumbor for a square JPEG,
        // smart-cropped, with corners rounded by half the size: 64 gives radius 32, and an odd 65
        // also gives 32 through integer division.
        if (Strings.isNullOrEmpty(smallImageUrl)) {
            return null;
        } else {
            return Container.obtain(Thumbor.class)
                    .buildImage(smallImageUrl)
                    .resize(sizeInDp, sizeInDp)
                    .smart()
                    .filter(ThumborUrlBuilder.roundCorner(sizeInDp / 2), ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.JPEG))
                    .toUrl();
        }
    }

    @Override
    public String getRectanglarImageURL(int widthInDp, int heightInDp) {
        // Works the same way for the large image at the requested width and height, without
        // rounding, and returns null when no large image is set.
        if (Strings.isNullOrEmpty(largeImageUrl)) {
            return null;
        } else {
            return Container.obtain(Thumbor.class)
                    .buildImage(largeImageUrl)
                    .resize(widthInDp, heightInDp)
                    .smart()
                    .filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.JPEG))
                    .toUrl();
        }
    }

    public boolean isIllustrativePrice() {
        return illustrativePrice;
    }

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    public boolean isDiscountable() {
        return !undiscountable;
    }
}
