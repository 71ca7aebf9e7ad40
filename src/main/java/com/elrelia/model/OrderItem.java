/*
 * Holds one line of an order: a product, a decimal quantity, a modification time, a confirmation
 * flag and an optional preformatted total. Instances are immutable, and the static factories build
 * altered copies, such as one restamped with a new flag or one carrying a total priced by a
 * merchant. Parsing goes through Product.fromJSON, which parses nested prepaid items back through
 * getOrderItemsFromJSONArray. The prepaid maps built there feed getTotalPrice and the merge
 * helper.
 */
package com.elrelia.model;

import com.google.common.base.Objects;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.JSONSerializable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem implements Serializable, JSONSerializable {
    private static final long serialVersionUID = -4877311216623898209L;
    private static final String PRODUCT = "product";
    private static final String QUANTITY = "quantity";
    private static final String UPDATED_AT = "updated_at";
    private static final String CONFIRMED = "confirmed";

    private final Product product;
    private final BigDecimal quantity;
    private final DateTime updatedAt;
    private final boolean confirmationConfirmed;
    private final String formattedTotalPrice;

    /**
     * Drops any formatted total and restamps the time with now, so pricing has to be applied again
     * afterwards.
     */
    public static OrderItem withConfirmation(OrderItem orderItem, boolean confirmationConfirmed) {
        return new OrderItem(orderItem.product, orderItem.quantity, DateTime.now(), confirmationConfirmed, null);
    }

    public static OrderItem fromItemWithPricingForMerchant(OrderItem orderItem, Merchant merchant) {
        // Prices with no prepaid deduction, so the formatted total is the full product price times
        // quantity.
        BigDecimal price = orderItem.getTotalPrice(BigDecimal.ZERO);
        return new OrderItem(orderItem.getProduct(), orderItem.quantity, orderItem.getModified(), orderItem.getConfirmationConfirmed(), merchant.formatWithCurrencySymbol(price, true));
    }

    public static OrderItem fromProductWithQuantityAndConfirmation(Product product, int quantity, boolean requiresConfirmation) {
        return new OrderItem(product, BigDecimal.valueOf(quantity), DateTime.now(), requiresConfirmation, null);
    }

    /**
     * The confirmation flag always starts false and the formatted total null. A missing updated_at
     * falls back to the current time.
     */
    public static OrderItem fromJSON(JSONObject json) throws JSONException, ParseException {
        return new OrderItem(
                Product.fromJSON(json.getJSONObject(PRODUCT)),
                BigDecimal.valueOf(json.getInt(QUANTITY)),
                json.has(UPDATED_AT) ? DateTime.parse(json.getString(UPDATED_AT), Container.obtain(DateTimeFormatter.class)) : DateTime.now(),
                false,
                null
        );
    }

    /**
     * Package-private, so code outside this package creates items only through the static
     * factories.
     */
    OrderItem(Product product, BigDecimal quantity, DateTime updatedAt, boolean confirmationConfirmed, String formattedTotalPrice) {
        this.product = product;
        this.quantity = quantity;
        this.updatedAt = updatedAt;
        this.confirmationConfirmed = confirmationConfirmed;
        this.formattedTotalPrice = formattedTotalPrice;
    }

    /**
     * Writes product, quantity and the confirmation flag under the key confirmed. The modification
     * time and formatted total are not written.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PRODUCT, product.toJSONObject());
        json.put(QUANTITY, quantity);
        json.put(CONFIRMED, confirmationConfirmed);
        return json;
    }

    @Override
    public String toString() {
        return quantity + " x (" + product + ") = " + getFormattedTotalPrice();
    }

    public DateTime getModified() {
        return updatedAt;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getTotalPrice(BigDecimal prepaidQuantity) {
        if (prepaidQuantity == null) {
            prepaidQuantity = BigDecimal.ZERO;
        }
        // Subtracts prepaid units and clamps at zero before multiplying. Price 2.50, quantity 3
        // and prepaid 1 give 5.00, while prepaid 5 gives 0, never a negative total. A product with
        // no price counts as zero.
        return product.getPrice().multiply(quantity.subtract(prepaidQuantity).max(BigDecimal.ZERO));
    }

    public boolean requiresConfirmation() {
        // True only when the product has a non-empty confirmation message that this item has not
        // yet confirmed.
        return product.getConfirmationMessage() != null && !product.getConfirmationMessage().isEmpty() && !confirmationConfirmed;
    }

    public boolean getConfirmationConfirmed() {
        return confirmationConfirmed;
    }

    public String getFormattedTotalPrice() {
        return formattedTotalPrice;
    }

    public String getFormattedQuantity() {
        LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);
        // Compares the truncated integer quantity, so 1.5 and 0 both take the single form, and
        // only 2 or more use the plural with the count.
        return quantity.intValue() > 1
                ? localisationProvider.localise("order_item_plural", "item_quantity", quantity.intValue())
                : localisationProvider.localise("order_item_single");
    }

    public Map<Long, BigDecimal> getPrepaidQuantityMap() {
        // Copies the product's per-unit map so that scaling leaves the product untouched.
        // Replacing the values of existing keys during iteration does not change the map's
        // structure.
        Map<Long, BigDecimal> prepaidQuantityMap = new HashMap<>(product.getPrepaidQuantityMap());

        for (Map.Entry<Long, BigDecimal> prepaidItemQuantity : prepaidQuantityMap.entrySet()) {
            // Scales each per-unit prepaid count by this quantity: {7: 2} with quantity 3 becomes
            // {7: 6}.
            prepaidQuantityMap.put(prepaidItemQuantity.getKey(), prepaidItemQuantity.getValue().multiply(quantity));
        }

        return prepaidQuantityMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OrderItem orderItem = (OrderItem) o;
        // Ignores time, confirmation and formatted total. Quantities are compared with BigDecimal
        // equals, so 2 and 2.0 differ.
        return product.equals(orderItem.product) && Objects.equal(quantity, orderItem.quantity);
    }

    public static ArrayList<OrderItem> getOrderItemsFromJSONArray(JSONArray orderItemJSONArray, Map<Long, BigDecimal> prepaidQuantityMap) throws JSONException, ParseException {
        // A null array is treated as empty, which yields an empty list and leaves the map
        // untouched.
        if (orderItemJSONArray == null) {
            orderItemJSONArray = new JSONArray();
        }
        ArrayList<OrderItem> orderItems = new ArrayList<>(orderItemJSONArray.length());
        for (int i = 0; i < orderItemJSONArray.length(); i++) {
            // Each element must be a JSON object, or the cast fails.
            JSONObject orderItemJSON = (JSONObject) orderItemJSONArray.get(i);
            OrderItem orderItem = OrderItem.fromJSON(orderItemJSON);
            orderItems.add(orderItem);
            if (prepaidQuantityMap != null) {
                // Records the prepaid count per product id, defaulting to the full quantity. If a
                // product appears twice, the later entry replaces the earlier one.
                prepaidQuantityMap.put(orderItem.getProduct().getId(), BigDecimal.valueOf(orderItemJSON.optInt("quantity_prepaid", orderItemJSON.getInt("quantity"))));
            }

        }
        return orderItems;
    }

    public static Map<Long, BigDecimal> mergePrepaidQuantityMaps(Map<Long, BigDecimal> map1, Map<Long, BigDecimal> map2) {
        // Sums counts key by key into a new map and leaves both inputs unchanged: {1: 2} and {1:
        // 3, 2: 1} give {1: 5, 2: 1}.
        Map<Long, BigDecimal> prepaidQuantityMap = new HashMap<>(map1);
        for (Map.Entry<Long, BigDecimal> quantity : map2.entrySet()) {
            BigDecimal existing = prepaidQuantityMap.get(quantity.getKey());
            prepaidQuantityMap.put(quantity.getKey(), existing == null ? quantity.getValue() : existing.add(quantity.getValue()));
        }

        return prepaidQuantityMap;
    }

    public static JSONArray getJSONArray(List<OrderItem> orderItems) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (OrderItem orderItem : orderItems) {
            jsonArray.put(orderItem.toJSONObject());
        }
        return jsonArray;
    }
}
