/*
 * Immutable catalogue category read from a server JSON object, with price text attached afterwards
 * by copying it into a new instance. fromJSON leaves the current price empty and the previous
 * price null, and fromCategoryWithPricing carries every other field across through the getters.
 * Image URLs are built on demand by passing the large image through the Thumbor service obtained
 * from Container. Equality depends on id, update time and both prices.
 */
package com.elrelia.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.wellavan.ioc.Container;
import com.wellavan.request.JSONSerializable;
import com.squareup.pollexor.Thumbor;
import com.squareup.pollexor.ThumborUrlBuilder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Displayable, JSONSerializable {
    private static final long serialVersionUID = 1886549704574588942L;

    private final long id;
    private final long parentCategoryId;
    private final int order;
    private final String name;
    private final String description;
    private final String icon;
    private final String largeImageUrl;
    private final boolean onOffer;
    private final int selectedColour;
    private final DateTime updatedAt;
    private final String formattedPrice;
    private final String previousPrice;
    private final String bannerText;

    /**
     * Not public, so outside this package instances come from the two factories. ORing with
     * 0xFF000000 forces the top byte to 0xFF: a server value of 0x3366CC is stored as 0xFF3366CC.
     * A value that already has that byte set is unchanged, so fromCategoryWithPricing can pass the
     * stored colour back in.
     */
    Category(long id, long parentCategoryId, int order, String name, String description, String icon, String largeImageUrl, int selectedColour, boolean
            onOffer, DateTime updatedAt, String formattedPrice, String bannerText, String previousPrice) {
        this.id = id;
        this.parentCategoryId = parentCategoryId;
        this.order = order;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.largeImageUrl = largeImageUrl;
        this.updatedAt = updatedAt;
        this.onOffer = onOffer;
        this.formattedPrice = formattedPrice;
        this.previousPrice = previousPrice;
        this.bannerText = bannerText;
        this.selectedColour = selectedColour | 0xFF000000;
    }

    /**
     * Maps getFullDescription back to description and getImage back to icon, and replaces only the
     * two price strings. The copy is unequal to the source whenever either price differs.
     */
    public static Category fromCategoryWithPricing(final Category category, String formattedPrice, String previousPrice) {
        return new Category(category.getId(), category.getParentCategoryId(), category.getOrder(), category.getName(), category.getFullDescription(), category.getImage
                (), category.getLargeImage(), category.getSelectedColour(), category.isOnOffer(), category.getModified(), formattedPrice, category.getBannerText(),
                previousPrice);
    }

    /**
     * id, name, description, selected_color and updated_at are required and throw JSONException
     * when absent. The other keys fall back to 0, empty text or false, and a missing order takes
     * the category id. updated_at is parsed with the DateTimeFormatter registered in Container.
     */
    public static Category fromJSON(JSONObject object) throws JSONException {
        return new Category(object.getLong("id"), object.optLong("parent_category_id"), object.optInt("order", object.getInt("id")), object.getString("name"), object
                .getString("description"), object.optString("image_src"), object.optString("large_image_url"), object.getInt("selected_color"), object.optBoolean
                ("on_offer"), DateTime.parse(object.getString("updated_at"), Container.obtain(DateTimeFormatter.class)), "", object.optString("banner_text"), null);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getParentCategoryId() {
        return parentCategoryId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getCategoryImage() {
        return icon;
    }

    @Override
    public boolean isOnOffer() {
        return onOffer;
    }

    @Override
    public String getFullDescription() {
        return description;
    }

    @Override
    public String getLargeImage() {
        return largeImageUrl;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public String toString() {
        return id + ". " + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRectanglarImageURL(int width, int height) {
        // Null when there is no large image. Otherwise Thumbor builds a width x height JPEG with
        // its smart crop, e.g. a URL for exactly 640x320.
        return (!Strings.isNullOrEmpty(largeImageUrl)) ? Container.obtain(Thumbor.class).buildImage(largeImageUrl).resize(width, height).smart().filter(ThumborUrlBuilder
                .format(ThumborUrlBuilder.ImageFormat.JPEG)).toUrl() : null;
    }

    @Override
    public String getCircularImageURL(int size) {
        // The corner radius is half the size, so a size of 120 gets radius 60 and renders as a
        // circle. Integer division drops the half for odd sizes, so 75 gives 37.
        return (!Strings.isNullOrEmpty(largeImageUrl)) ? Container.obtain(Thumbor.class).buildImage(largeImageUrl).resize(size, size).smart().filter(ThumborUrlBuilder
                .roundCorner(size / 2), ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.JPEG)).toUrl() : null;
    }

    @Override
    public int getItemQuantity(Order order) {
        return 0;
    }

    @Override
    public int getItemPrepaidQuantity(Order order) {
        return 0;
    }

    @Override
    public String getBannerText() {
        return bannerText;
    }

    @Override
    public String getFormattedPreviousPrice() {
        return previousPrice;
    }

    @Override
    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Override
    public String getPluralName() {
        return "categories";
    }

    public DateTime getModified() {
        return updatedAt;
    }

    public String getImage() {
        return icon;
    }

    public int getSelectedColour() {
        return selectedColour;
    }

    public String getKeywords() {
        return "";
    }

    public org.json.JSONObject toJSONObject() {
        return null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its halves. Hashing only the id stays
        // consistent with equals, which requires matching ids.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Category category = (Category) o;

        if (id != category.id)
            return false;
        if (!Objects.equal(updatedAt, category.updatedAt))
            return false;
        if (!Objects.equal(formattedPrice, category.formattedPrice))
            return false;
        if (!Objects.equal(previousPrice, category.previousPrice))
            return false;

        return true;
    }
}
