/*
 * Models a customer order as an immutable value: each change, such as new items, state, address,
 * driver, schedule, voucher, times or merchant, returns a new Order built by a static factory, and
 * those factories stamp updatedAt with now. The constructor derives the prices. It raises the
 * subtotal to the minimum order value and, when no total is given, computes one from the subtotal
 * minus prepaid credit, then any voucher, then the collection, delivery and transaction fees, each
 * waived once the subtotal reaches the merchant's threshold. buildItemMap then fills transient
 * lookups that the item and quantity methods read: items by product id, merged prepaid quantities
 * and the raw item total. It runs again after Java deserialization. Orders are read from and
 * written to JSON, and the state code drives localised status text, icon codes and the sort order.
 */
package com.elrelia.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.primitives.Booleans;
import com.wellavan.ioc.Container;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.JSONSerializable;
import com.wellavan.service.LoggingService;
import com.squareup.pollexor.Thumbor;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class Order implements Serializable, JSONSerializable, Comparable<Order>
{
	/**
	 * Fixed stream version for Java serialization; on that path readObject rebuilds the transient
	 * lookups and readResolve may upgrade the instance.
	 */
	private static final long serialVersionUID = 5739010970808424460L;

	/**
	 * State codes are compared numerically by isPlaced and isLive, so their values and order
	 * matter; the basket is 0 and every higher code counts as placed.
	 */
	public static final int ORDER_IN_BASKET = 0;

	public static final int ORDER_PLACED = 1;

	public static final int ORDER_COLLECTED = 2;

	public static final int ORDER_IN_PROGRESS = 3;

	public static final int ORDER_DELIVERED = 4;

	public static final int ORDER_CANCELLED = 5;

	/**
	 * fromJSON writes the literal 6 for rated orders, so this value is relied on there as well.
	 */
	public static final int ORDER_COMPLETED = 6;

	// JSON
	private static final String JSON_ALTERNATIVE_PHONE = "alt_phone";

	private static final String JSON_ID = "id";

	private static final String JSON_ADDRESS = "address";

	private static final String JSON_COLLECTION_TIME = "collection";

	private static final String JSON_DELIVERY_TIME = "delivery";

	private static final String JSON_COLLECTION_FEE = "collection_fee";

	private static final String JSON_DELIVERY_FEE = "delivery_fee";

	private static final String JSON_TOTAL_QUANTITY = "total_quantity";

	private static final String JSON_ORIGINAL_VALUE = "original_value";

	private static final String JSON_PREPAID_VALUE = "prepaid_value";

	private static final String JSON_TOTAL_VALUE = "total_value";

	private static final String JSON_ITEM_IMAGES = "item_image_urls";

	/**
	 * The cancellation time is read from the deleted_at key.
	 */
	private static final String JSON_CANCELLED = "deleted_at";

	private static final String JSON_UPDATED_AT = "updated_at";

	private static final String JSON_SPECIAL_INSTRUCTIONS = "special_instructions";

	private static final String JSON_STATUS = "status";

	private static final String JSON_ITEMS = "items";

	private static final String JSON_MERCHANT = "merchant";

	private static final String JSON_CREATED_AT = "created_at";

	private static final String JSON_AREA_ID = "area_id";

	private static final String JSON_VOUCHER = "voucher";

	/**
	 * subtotalPrice is never below the minimum order value in force at construction; totalPrepaid
	 * is the prepaid credit taken off it; totalPrice is either supplied or derived in the
	 * constructor.
	 */
	private final BigDecimal subtotalPrice, totalPrepaid, totalPrice;

	/**
	 * Determines whether this order has a fee associated with it
	 *
	 * @return true if there is a collection or delivery fee
	 */
	public boolean hasFee()
	{
		// Checks the waived fees, so an order whose subtotal has reached the merchant's waive
		// threshold reports no fee even when collectionFee or deliveryFee is nonzero.
		return this.waiveIfOverThreshold(this.collectionFee)
				.compareTo(BigDecimal.ZERO) != 0 ||
				this.waiveIfOverThreshold(this.deliveryFee)
						.compareTo(BigDecimal.ZERO) != 0;
	}

	public boolean hasPrepaidDiscount()
	{
		// compareTo is used rather than equals so that 0 and 0.00 both mean no credit;
		// BigDecimal.equals treats different scales as unequal.
		return this.totalPrepaid.compareTo(BigDecimal.ZERO) != 0;
	}

	/**
	 * Determines whether this order has a transaction fee associated with it
	 *
	 * @return true if there is a transaction fee
	 */
	public boolean hasTransactionFee()
	{
		// The transaction fee is waived by the same threshold rule as the other fees.
		return this.waiveIfOverThreshold(this.merchant.getTransactionFee())
				.compareTo(BigDecimal.ZERO) != 0;
	}

	public static String getLabel(Schedule schedule)
	{
		// The key is built from the enum name, so Schedule.ONCE looks up order_once; each Schedule
		// constant needs a matching localisation key.
		return Container.obtain(LocalisationProvider.class)
				.localise("order_" + schedule.toString().toLowerCase());
	}

	private BigDecimal waiveIfOverThreshold(BigDecimal fee)
	{
		// A threshold of zero turns waiving off. Otherwise the fee becomes zero once subtotalPrice
		// reaches the threshold, inclusively: with a threshold of 25, a subtotal of 25 waives a
		// fee of 3 while 24.99 keeps it. It reads merchant and subtotalPrice, so the constructor
		// must assign both before calling it.
		return this.merchant.getWaiveFeeThreshold()
				.compareTo(BigDecimal.ZERO) != 0 &&
				this.subtotalPrice.compareTo(this.merchant.getWaiveFeeThreshold()) >=
						0 ? BigDecimal.ZERO : fee;
	}

	public String getFormattedTransactionFee()
	{
		// Formats the merchant's transaction fee as configured, without the threshold waiver that
		// hasTransactionFee and the computed total apply.
		return this.merchant.formatWithCurrencySymbol(this.merchant.getTransactionFee(),
				true);
	}

	public String getFormattedTotalFee()
	{
		// Sum of the two stored fees before any waiver, formatted in the merchant's currency.
		return this.merchant.formatWithCurrencySymbol(this.collectionFee.add(this.deliveryFee),
				true);
	}

	public String getFormattedSubtotalPrice()
	{
		return this.merchant.formatWithCurrencySymbol(this.subtotalPrice, true);
	}

	public String getFormattedTotalPrepaid()
	{
		// The minus sign is prepended because the prepaid amount is shown as a deduction.
		return "-" + this.merchant.formatWithCurrencySymbol(this.totalPrepaid,
				true);
	}

	public String getFormattedTotalItemPrice()
	{
		// totalItemPrice is the raw sum of item totals from buildItemMap, not the minimum-adjusted
		// subtotal.
		return this.merchant.formatWithCurrencySymbol(this.totalItemPrice,
				true);
	}

	public String getFormattedTotalPrice()
	{
		return this.merchant.formatWithCurrencySymbol(this.totalPrice, true);
	}

	/**
	 * Fees as charged; waiveIfOverThreshold zeroes them when totals and flags are worked out, but
	 * the stored values stay as given.
	 */
	private final BigDecimal collectionFee, deliveryFee;

	/**
	 * Sum of truncated item quantities when built by fromOrderWithItems, or the count sent by the
	 * server when read from JSON.
	 */
	private final int totalItemQuantity;

	private final List<String> itemImageUrls;

	/**
	 * updatedAt acts as a version: equals compares it, and each with-style factory sets it to now.
	 */
	private final DateTime createdAt, updatedAt, cancelledAt;

	private final List<OrderItem> items;

	private final Voucher voucher;

	private final String specialInstructions;

	private final boolean reducedPackaging;

	private final int state;

	private final Address address;

	/**
	 * Slots are stored as zone-less local date and time; the date-time getters attach the
	 * merchant's time zone, and either half may be null.
	 */
	private final LocalTime collectionLocalTime, deliveryLocalTime;

	private final LocalDate collectionLocalDate, deliveryLocalDate;

	private final Merchant merchant;

	private final long id;

	/**
	 * Transient merge of prepaidQuantityMap with each item's own prepaid map, keyed by product id;
	 * rebuilt by buildItemMap and read by getPrepaidQuantity and getDiscountValue.
	 */
	private transient Map<Long, BigDecimal> prepaidMap;

	/**
	 * Holds the order's own prepaid quantities only; item maps are merged into prepaidMap instead,
	 * so factories can pass this field on without counting item quantities twice.
	 */
	private final Map<Long, BigDecimal> prepaidQuantityMap;

	private final long areaId;

	/**
	 * Transient, so it is recomputed by buildItemMap after construction and after deserialization.
	 */
	private transient BigDecimal totalItemPrice;

	private final Driver driver;

	private final Schedule schedule;

	private final String alternativePhone;

	/**
	 * Sent as payment_token by toJSONObject; fromJSON sets it to an empty string.
	 */
	private final String stripeToken;

	/**
	 * Rebuilds the order around a new item list. It first merges the own prepaid map with each
	 * item's map, so prepaid quantities from both sources apply. Then, for each item, it adds the
	 * zero-prepaid total to the subtotal and the share covered by prepaid stock to the credit: if
	 * getTotalPrice returns 30 at zero and 20 with that product's prepaid quantity, 10 is
	 * credited. The total is passed as null so the constructor recomputes it, and only the own map
	 * is stored because buildItemMap repeats the merge.
	 */
	public static Order fromOrderWithItems(Order order, List<OrderItem> items,
			Map<Long, BigDecimal> ownPrepaidQuantityMap)
	{
		Map<Long, BigDecimal> prepaidQuantityMapToAdd = ownPrepaidQuantityMap;
		for (OrderItem item : items) {
			prepaidQuantityMapToAdd = OrderItem.mergePrepaidQuantityMaps(
					prepaidQuantityMapToAdd, item.getPrepaidQuantityMap());
		}

		BigDecimal totalPrice = BigDecimal.ZERO;
		BigDecimal discountedTotalPrice = BigDecimal.ZERO;
		int totalQuantity = 0;
		for (OrderItem item : items) {
			// intValue truncates a fractional quantity, so 1.5 adds 1 to the count.
			totalQuantity += item.getQuantity().intValue();
			BigDecimal itemTotal = item.getTotalPrice(BigDecimal.ZERO);
			totalPrice = totalPrice.add(itemTotal);
			discountedTotalPrice = discountedTotalPrice.add(itemTotal.subtract(
					item.getTotalPrice(prepaidQuantityMapToAdd.get(item.getProduct()
							.getId()))));
		}
		Order updated = new Order(order.id, order.address,
				order.collectionLocalTime, order.collectionLocalDate,
				order.collectionFee, order.deliveryLocalTime,
				order.deliveryLocalDate, order.deliveryFee, totalQuantity,
				totalPrice, discountedTotalPrice, null, order.itemImageUrls,
				order.cancelledAt, order.specialInstructions,
				order.reducedPackaging, order.state, items,
				ownPrepaidQuantityMap, order.voucher, order.areaId,
				DateTime.now(), order.driver, order.schedule,
				order.alternativePhone, order.merchant, order.stripeToken,
				order.createdAt);

		return updated;
	}

	/**
	 * Starts an empty basket with id 0, state ORDER_IN_BASKET, schedule ONCE, no slots and zero
	 * fees. The constructor raises the zero subtotal to the merchant's minimum order value and
	 * computes the total, so a fresh basket already shows that minimum as its subtotal.
	 */
	public static Order fromAddress(Address address, String alternativePhone,
			Merchant merchant)
	{
		return new Order(0L, address, null, null, BigDecimal.ZERO, null, null,
				BigDecimal.ZERO, 0, BigDecimal.ZERO, BigDecimal.ZERO,
				null, new ArrayList<String>(), null, "", false, 0,
				new ArrayList<OrderItem>(), Collections.<Long, BigDecimal>emptyMap(),
				null, 0, DateTime.now(), null, Schedule.ONCE, alternativePhone,
				merchant, null, DateTime.now());
	}

	/**
	 * Changes only the state; the stored total is passed through, so nothing is repriced.
	 */
	public static Order fromOrderWithState(Order order, int state)
	{
		return new Order(order.id, order.address, order.collectionLocalTime,
				order.collectionLocalDate, order.collectionFee,
				order.deliveryLocalTime, order.deliveryLocalDate,
				order.deliveryFee, order.totalItemQuantity,
				order.subtotalPrice, order.totalPrepaid,
				order.totalPrice, order.itemImageUrls, order.cancelledAt,
				order.specialInstructions, order.reducedPackaging, state,
				order.items, order.prepaidQuantityMap, order.voucher, order.areaId,
				DateTime.now(), order.driver, order.schedule,
				order.alternativePhone, order.merchant, order.stripeToken,
				order.createdAt);
	}

	/**
	 * Replaces the address, instructions, packaging flag and area while keeping the stored total.
	 */
	public static Order fromOrderWithAddress(Order order, Address address,
			String specialInstructions, boolean reducedPackaging, long areaId)
	{
		return new Order(order.id, address, order.collectionLocalTime,
				order.collectionLocalDate, order.collectionFee,
				order.deliveryLocalTime, order.deliveryLocalDate,
				order.deliveryFee, order.totalItemQuantity,
				order.subtotalPrice, order.totalPrepaid,
				order.totalPrice, order.itemImageUrls, order.cancelledAt,
				specialInstructions, reducedPackaging, order.state, order.items,
				order.prepaidQuantityMap, order.voucher, areaId, DateTime.now(),
				order.driver, order.schedule, order.alternativePhone,
				order.merchant, order.stripeToken, order.createdAt);
	}

	/**
	 * Attaches a driver; the stored total is passed through, so the order is not repriced.
	 */
	public static Order fromOrderWithDriver(Order order, Driver driver)
	{
		return new Order(order.id, order.address, order.collectionLocalTime,
				order.collectionLocalDate, order.collectionFee,
				order.deliveryLocalTime, order.deliveryLocalDate,
				order.deliveryFee, order.totalItemQuantity,
				order.totalItemPrice, order.totalPrepaid,
				order.totalPrice, order.itemImageUrls, order.cancelledAt,
				order.specialInstructions, order.reducedPackaging, order.state,
				order.items, order.prepaidQuantityMap, order.voucher, order.areaId,
				DateTime.now(), driver, order.schedule,
				order.alternativePhone, order.merchant, order.stripeToken,
				order.createdAt);
	}

	/**
	 * Keeps only items whose product is one-off or on the requested schedule, reprices them
	 * through fromOrderWithItems, then applies the new schedule to that result. The Guava filter
	 * is a live view, so it is copied into an ArrayList to detach it from the source list. Items
	 * with any other repeating schedule are dropped.
	 */
	public static Order fromOrderWithSchedule(Order order, Schedule schedule)
	{
		Order orderWithValidItems = fromOrderWithItems(order,
				new ArrayList<OrderItem>(Collections2.filter(
						order.getItems(), item -> {
							return item.getProduct()
									.getSchedule() == Schedule.ONCE || item.getProduct()
											.getSchedule() == schedule;
						})), order.prepaidQuantityMap);

		// The intermediate order's total is non-null, so the constructor keeps it instead of
		// recalculating.
		return new Order(orderWithValidItems.id, orderWithValidItems.address,
				orderWithValidItems.collectionLocalTime,
				orderWithValidItems.collectionLocalDate,
				orderWithValidItems.collectionFee,
				orderWithValidItems.deliveryLocalTime,
				orderWithValidItems.deliveryLocalDate,
				orderWithValidItems.deliveryFee,
				orderWithValidItems.totalItemQuantity,
				orderWithValidItems.totalItemPrice,
				orderWithValidItems.totalPrepaid,
				orderWithValidItems.totalPrice,
				orderWithValidItems.itemImageUrls,
				orderWithValidItems.cancelledAt,
				orderWithValidItems.specialInstructions,
				orderWithValidItems.reducedPackaging,
				orderWithValidItems.state, orderWithValidItems.items,
				orderWithValidItems.prepaidQuantityMap,
				orderWithValidItems.voucher, orderWithValidItems.areaId,
				DateTime.now(), orderWithValidItems.driver, schedule,
				orderWithValidItems.alternativePhone,
				orderWithValidItems.merchant,
				orderWithValidItems.stripeToken,
				orderWithValidItems.createdAt);
	}

	/**
	 * Stores the payment token that toJSONObject sends; prices carry over unchanged.
	 */
	public static Order fromOrderWithStripeToken(Order order,
			String stripeToken)
	{
		return new Order(order.id, order.address, order.collectionLocalTime,
				order.collectionLocalDate, order.collectionFee,
				order.deliveryLocalTime, order.deliveryLocalDate,
				order.deliveryFee, order.totalItemQuantity,
				order.totalItemPrice, order.totalPrepaid,
				order.totalPrice, order.itemImageUrls, order.cancelledAt,
				order.specialInstructions, order.reducedPackaging, order.state,
				order.items, order.prepaidQuantityMap, order.voucher, order.areaId,
				DateTime.now(), order.driver, order.schedule,
				order.alternativePhone, order.merchant, stripeToken,
				order.createdAt);
	}

	/**
	 * The total is passed as null so the constructor reprices with the new voucher, or with none
	 * when voucher is null, including that voucher's minimum order value.
	 */
	public static Order fromOrderWithVoucher(Order order, Voucher voucher)
	{
		return new Order(order.id, order.address, order.collectionLocalTime,
				order.collectionLocalDate, order.collectionFee,
				order.deliveryLocalTime, order.deliveryLocalDate,
				order.deliveryFee, order.totalItemQuantity,
				order.totalItemPrice, order.totalPrepaid, null,
				order.itemImageUrls, order.cancelledAt,
				order.specialInstructions, order.reducedPackaging, order.state,
				order.items, order.prepaidQuantityMap, voucher, order.areaId,
				DateTime.now(), order.driver, order.schedule,
				order.alternativePhone, order.merchant, order.stripeToken,
				order.createdAt);
	}

	/**
	 * Sets the collection and delivery slots, their fees and the area, and gives the merchant the
	 * supplied time zone so the local times resolve in it. The total is recomputed, so the new
	 * fees take effect subject to the waive threshold.
	 */
	public static Order fromOrderWithTimes(Order order,
			LocalTime collectionTime, LocalDate collectionDate,
			BigDecimal collectionFee, LocalTime deliveryTime,
			LocalDate deliveryDate, BigDecimal deliveryFee, long areaId,
			DateTimeZone tz)
	{
		return new Order(order.id, order.address, collectionTime,
				collectionDate, collectionFee, deliveryTime, deliveryDate,
				deliveryFee, order.totalItemQuantity,
				order.subtotalPrice, order.totalPrepaid, null,
				order.itemImageUrls, order.cancelledAt,
				order.specialInstructions, order.reducedPackaging, order.state,
				order.items, order.prepaidQuantityMap, order.voucher, areaId,
				DateTime.now(), order.driver, order.schedule,
				order.alternativePhone,
				Merchant.fromMerchantWithTimezone(order.merchant, tz),
				order.stripeToken, order.createdAt);
	}

	public static Order fromOrderWithMerchant(Order order, Merchant merchant)
	{
		// An address with no geocode source takes the merchant's default coordinates and country,
		// marked FULL_ADDRESS; an address that has a source is kept. The total is recomputed
		// against the new merchant's fees, threshold and minimum.
		return new Order(order.id, order.address.getGeocodeSource() == null ?
				Address.fromAddressWithLocation(order.address,
						merchant.getDefaultLatitude(),
						merchant.getDefaultLongitude(), merchant.getCountry(),
						Address.GeocodeSource.FULL_ADDRESS) : order.address,
				order.collectionLocalTime, order.collectionLocalDate,
				order.collectionFee, order.deliveryLocalTime,
				order.deliveryLocalDate, order.deliveryFee,
				order.totalItemQuantity, order.totalItemPrice,
				order.totalPrepaid, null, order.itemImageUrls,
				order.cancelledAt, order.specialInstructions,
				order.reducedPackaging, order.state, order.items,
				order.prepaidQuantityMap, order.voucher, order.areaId,
				DateTime.now(), order.driver, order.schedule,
				order.alternativePhone, merchant, order.stripeToken,
				order.createdAt);
	}

	@VisibleForTesting
	public Order(long id, Address address, LocalTime collectionTime,
			LocalDate collectionDate, BigDecimal collectionFee,
			LocalTime deliveryTime, LocalDate deliveryDate,
			BigDecimal deliveryFee, int totalItemQuantity,
			BigDecimal subtotalPrice, BigDecimal totalPrepaid,
			BigDecimal totalPrice, List<String> itemImageURLs,
			DateTime cancelledAt, String specialInstructions,
			boolean reducedPackaging, int state, List<OrderItem> items,
			Map<Long, BigDecimal> prepaidQuantityMap, Voucher voucher, long areaId,
			DateTime updatedAt, Driver driver, Schedule schedule,
			String alternativePhone, Merchant merchant, String stripeToken,
			DateTime createdAt)
	{
		this.id = id;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.address = address;
		this.collectionLocalTime = collectionTime;
		this.collectionLocalDate = collectionDate;
		this.collectionFee = collectionFee;
		this.deliveryLocalTime = deliveryTime;
		this.deliveryLocalDate = deliveryDate;
		this.deliveryFee = deliveryFee;
		this.totalItemQuantity = totalItemQuantity;
		this.merchant = merchant;
		// The subtotal never falls below the minimum order value: the voucher's when a voucher is
		// set, otherwise the merchant's. With a minimum of 15, an item subtotal of 12 is stored as
		// 15. A null merchant fails here.
		this.subtotalPrice = subtotalPrice.max(voucher == null ?
				merchant.getMinimumOrderValue() :
				voucher.getMinimumOrderValue());
		BigDecimal totalValue;

		// A null total means derive it: subtotal minus prepaid credit, then the voucher, then the
		// three fees, each put through the threshold waiver. With no voucher, subtotal 20, prepaid
		// 5, fees of 2, 3 and 0.5 and a threshold of 25, the total is 15 + 2 + 3 + 0.5 = 20.5;
		// with a threshold of 18 the fees are waived and the total is 15. A supplied total is kept
		// as it is.
		if (totalPrice == null) {
			BigDecimal priceAfterDiscount = this.subtotalPrice.subtract(
					totalPrepaid);
			BigDecimal discountedPrice = voucher != null ?
					voucher.applyTo(priceAfterDiscount, items, prepaidQuantityMap,
							totalPrepaid) :
					priceAfterDiscount;
			totalValue = discountedPrice.add(this.waiveIfOverThreshold(
					this.collectionFee)
					.add(this.waiveIfOverThreshold(
							this.deliveryFee)))
					.add(this.waiveIfOverThreshold(
							this.merchant.getTransactionFee()));
		}
		else {
			totalValue = totalPrice;
		}

		this.totalPrepaid = totalPrepaid;
		this.totalPrice = totalValue;
		this.itemImageUrls = itemImageURLs;
		this.cancelledAt = cancelledAt;
		this.items = items;
		this.prepaidQuantityMap = prepaidQuantityMap;
		this.voucher = voucher;
		this.specialInstructions = specialInstructions;
		this.reducedPackaging = reducedPackaging;
		this.state = state;
		this.areaId = areaId;
		// Must run after items and prepaidQuantityMap are assigned, because it reads both to fill
		// itemMap, prepaidMap and totalItemPrice.
		this.buildItemMap();
		this.driver = driver;
		this.schedule = schedule;
		this.alternativePhone = alternativePhone;
		this.stripeToken = stripeToken;
	}

	/**
	 * Keeps only entries whose runtime class is exactly String and silently skips numbers, JSON
	 * nulls and nested values.
	 */
	private static ArrayList<String> productImagesFromJSONArray(
			JSONArray images) throws JSONException
	{
		ArrayList<String> orderImages = new ArrayList<String>(images.length());
		for (int i = 0; i < images.length(); ++i) {
			Object val = images.get(i);
			if (val.getClass()
					.equals(String.class)) {
				orderImages.add((String)val);
			}
		}
		return orderImages;
	}

	/**
	 * Builds an order from a server payload. Amounts are parsed from strings into BigDecimal, and
	 * total_value is passed as the total, so the server's figure is kept rather than recomputed,
	 * though the subtotal is still raised to the minimum. A missing required key raises
	 * JSONException.
	 */
	public static Order fromJSON(JSONObject json)
			throws JSONException, ParseException
	{
		// Logs the whole payload, address included, at DEBUG level.
		Container.obtain(LoggingService.class)
				.log("DEBUG",
						"Order(JSONObject) received - " + json.toString());

		DateTimeFormatter dtf = Container.obtain(DateTimeFormatter.class);
		// With no timezone key, optString yields null, and Joda's forID(null) returns the default
		// zone.
		DateTimeZone tz = DateTimeZone.forID(
				json.optString("timezone", null));
		// Slot strings are converted into the order's zone before being split into local time and
		// date, so the stored local values are in that zone.
		DateTime collectionTime = json.isNull(
				JSON_COLLECTION_TIME) ?
				null :
				dtf.withZone(tz)
						.parseDateTime(
								json.getString(JSON_COLLECTION_TIME));
		DateTime deliveryTime = json.isNull(
				JSON_DELIVERY_TIME) ?
				null :
				dtf.withZone(tz)
						.parseDateTime(
								json.getString(
										JSON_DELIVERY_TIME));
		// createdAt comes from times.created_at.utc and is parsed in UTC; without a times object
		// it stays null.
		DateTime createdAt = json.isNull("times") ?
				null :
				dtf.withZone(DateTimeZone.UTC)
						.parseDateTime(
								json.getJSONObject("times")
										.getJSONObject(
												JSON_CREATED_AT)
										.getString("utc"));

		// The same map instance goes to the item parser and then becomes the order's own prepaid
		// quantity map. Java evaluates arguments left to right, so the items are parsed before
		// that map reaches the constructor.
		HashMap<Long, BigDecimal> dummyVoucherProductQuantities = new HashMap<>();

		// A rated order gets 6, ORDER_COMPLETED, whatever its status. The schedule defaults to
		// once and is upper-cased into the enum, so an unknown name throws
		// IllegalArgumentException. A missing prepaid_value counts as 0, and a driver, if present,
		// is parsed with this order's id and zone.
		return new Order(json.getLong(JSON_ID), Address.fromJSON(
				json.getJSONObject(JSON_ADDRESS)),
				collectionTime == null ? null : collectionTime.toLocalTime(),
				collectionTime == null ? null : collectionTime.toLocalDate(),
				new BigDecimal(json.getString(JSON_COLLECTION_FEE)),
				deliveryTime == null ? null : deliveryTime.toLocalTime(),
				deliveryTime == null ? null : deliveryTime.toLocalDate(),
				new BigDecimal(json.getString(JSON_DELIVERY_FEE)),
				json.getInt(JSON_TOTAL_QUANTITY),
				new BigDecimal(json.getString(JSON_ORIGINAL_VALUE)),
				new BigDecimal(json.optString(JSON_PREPAID_VALUE, "0")),
				new BigDecimal(json.getString(JSON_TOTAL_VALUE)),
				productImagesFromJSONArray(
						json.getJSONArray(JSON_ITEM_IMAGES)),
				json.isNull(JSON_CANCELLED) ?
						null :
						dtf.parseDateTime(
								json.getString(JSON_CANCELLED)),
				json.getString(JSON_SPECIAL_INSTRUCTIONS),
				json.optBoolean("reduced_packaging", false),
				json.getBoolean("rated") ?
						6 :
						json.getInt(JSON_STATUS),
				OrderItem.getOrderItemsFromJSONArray(
						json.optJSONArray(JSON_ITEMS),
						dummyVoucherProductQuantities),
				dummyVoucherProductQuantities,
				json.isNull(JSON_VOUCHER) ?
						null :
						Voucher.fromJSON(
								json.getJSONObject(JSON_VOUCHER)),
				json.getLong(JSON_AREA_ID),
				dtf.parseDateTime(json.getString(JSON_UPDATED_AT)),
				json.isNull(
						"current_driver") ?
						null :
						Driver.fromJSONWithOrderIDAndTZ(
								json.getJSONObject(
										"current_driver"),
								json.getLong(JSON_ID), tz),
				Schedule.valueOf(json.optString("schedule", "once")
						.toUpperCase()),
				json.optString(JSON_ALTERNATIVE_PHONE),
				Merchant.fromJSON(json.getJSONObject(JSON_MERCHANT)),
				"", createdAt);
	}

	/**
	 * Serialises the order for sending. Slots are written as yyyy-MM-dd HH:mm:ss in the merchant's
	 * zone, under collection_time and delivery_time rather than the collection and delivery keys
	 * that fromJSON reads, and a slot is left out when either half is missing. State, images and
	 * timestamps are not written.
	 */
	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put(JSON_ID, this.id);
		json.put(JSON_ADDRESS, this.address.toJSONObject());
		if (this.getCollectionDateTime() != null) {
			json.put("collection_time", this.getCollectionDateTime()
					.toString(
							"yyyy-MM-dd HH:mm:ss",
							Locale.US));
		}
		if (this.getDeliveryDateTime() != null) {
			json.put("delivery_time", this.getDeliveryDateTime()
					.toString(
							"yyyy-MM-dd HH:mm:ss",
							Locale.US));
		}
		json.put(JSON_COLLECTION_FEE, this.collectionFee);
		json.put(JSON_DELIVERY_FEE, this.deliveryFee);
		json.put(JSON_ORIGINAL_VALUE, this.subtotalPrice);
		json.put(JSON_PREPAID_VALUE, this.totalPrepaid);
		json.put(JSON_TOTAL_VALUE, this.totalPrice);
		json.put(JSON_SPECIAL_INSTRUCTIONS, this.specialInstructions);
		json.put("reduced_packaging", this.reducedPackaging);
		json.put("schedule", this.schedule.toString().toLowerCase());
		json.put(JSON_ALTERNATIVE_PHONE, this.alternativePhone);
		json.put(JSON_ITEMS, OrderItem.getJSONArray(
				this.items));
		// An expired voucher is left out of the payload even though the order still holds it.
		if (this.voucher != null && !this.voucher.isExpired()) {
			json.put(JSON_VOUCHER, this.voucher.toJSONObject());
		}
		json.put(JSON_MERCHANT, this.merchant.toJSONObject());
		json.put("payment_token", this.stripeToken);

		return json;
	}

	/**
	 * The transient lookups are not serialised, so they are rebuilt from items and
	 * prepaidQuantityMap after the default read.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		this.buildItemMap();
	}

	/**
	 * Runs after readObject, and the stream yields whichever instance upgradeToPrepay returns.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return upgradeToPrepay(this);
	}

	/**
	 * When totalPrepaid came back null, returns a copy with zero prepaid credit and an empty
	 * prepaid map. The existing total is passed through, so the constructor does not reprice.
	 * Otherwise the same instance is returned.
	 */
	private static Order upgradeToPrepay(Order order)
	{
		if (order.totalPrepaid == null) {
			return new Order(order.id, order.address, order.collectionLocalTime,
					order.collectionLocalDate, order.collectionFee,
					order.deliveryLocalTime, order.deliveryLocalDate,
					order.deliveryFee, order.totalItemQuantity,
					order.totalItemPrice, BigDecimal.ZERO, order.totalPrice,
					order.itemImageUrls, order.cancelledAt,
					order.specialInstructions, order.reducedPackaging,
					order.state, order.items, new HashMap<Long, BigDecimal>(), order.voucher,
					order.areaId, order.updatedAt, order.driver, order.schedule,
					order.alternativePhone, order.merchant, order.stripeToken,
					order.createdAt);
		}
		else {
			return order;
		}
	}

	/**
	 * Rebuilds three transient views in one pass. totalItemPrice sums each item's zero-prepaid
	 * total, so items of 12 and 8 give 20. itemMap indexes items by product id, and a later item
	 * with the same id replaces an earlier one. prepaidMap starts as the own map and merges in
	 * each item's prepaid map.
	 */
	private void buildItemMap()
	{
		this.totalItemPrice = BigDecimal.ZERO;
		this.itemMap = new HashMap<>();
		this.prepaidMap = this.prepaidQuantityMap;
		for (OrderItem item : this.items) {
			this.totalItemPrice = this.totalItemPrice.add(item.getTotalPrice(BigDecimal.ZERO));
			this.itemMap.put(item.getProduct()
					.getId(), item);
			this.prepaidMap = OrderItem.mergePrepaidQuantityMaps(this.prepaidMap, item.getPrepaidQuantityMap());
		}
	}

	public BigDecimal getTotalItemPrice()
	{
		return this.totalItemPrice;
	}

	private transient Map<Long, OrderItem> itemMap;

	public OrderItem getItem(Product product)
	{
		// Looks the product up by id; null when it is not in the order.
		return this.itemMap.get(product.getId());
	}

	public int getItemQuantity(Product product)
	{
		OrderItem item = this.getItem(product);
		// An absent product counts as 0, and intValue truncates a fractional quantity.
		return item == null ? 0 : item.getQuantity().intValue();
	}

	public BigDecimal getPrepaidQuantity(Product product)
	{
		// Reads the merged map, so prepaid stock held by items counts as well; an absent id gives
		// zero.
		BigDecimal quantity = this.prepaidMap.get(product.getId());
		return quantity != null ? quantity : BigDecimal.ZERO;
	}

	public Map<Long, BigDecimal> getPrepaidQuantityMap()
	{
		// Returns the own map only, without item contributions.
		return this.prepaidQuantityMap;
	}

	/**
	 * Starts a new basket with id 0, no times, both dates set to today and state ORDER_IN_BASKET,
	 * keeping this order's address, area, instructions, packaging, schedule, phone and payment
	 * token under the given merchant. With updatedProducts, items whose product is missing from
	 * that list are dropped and the rest are rebuilt from the fresh product with the old quantity
	 * and confirmation; with null, the old items are reused. fromOrderWithItems then prices the
	 * result.
	 */
	public Order reorder(Merchant merchant, List<Product> updatedProducts,
			Map<Long, BigDecimal> ownPrepaidQuantityMap)
	{
		Order reorder = new Order(0L, this.address, null, LocalDate.now(),
				BigDecimal.ZERO, null, LocalDate.now(), BigDecimal.ZERO, 0,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				Collections.<String>emptyList(), null,
				this.specialInstructions, this.reducedPackaging, 0,
				Collections.<OrderItem>emptyList(), Collections.<Long, BigDecimal>emptyMap(), null,
				this.areaId, DateTime.now(), null, this.schedule,
				this.alternativePhone, merchant, this.stripeToken,
				DateTime.now());

		List<OrderItem> finalItems = this.items;
		if (updatedProducts != null) {
			Map<Long, Product> prodMap = new HashMap<>();
			for (Product p : updatedProducts) {
				prodMap.put(p.getId(), p);
			}

			finalItems = new ArrayList<>();
			for (OrderItem item : this.items) {
				Product p = prodMap.get(item.getProduct()
						.getId());
				if (p == null) {
					continue;
				}
				finalItems.add(OrderItem.fromProductWithQuantityAndConfirmation(
						p, item.getQuantity().intValue(), item.getConfirmationConfirmed()));
			}
		}

		return fromOrderWithItems(reorder, finalItems, ownPrepaidQuantityMap);
	}

	public Schedule getSchedule()
	{
		return this.schedule;
	}

	/**
	 * Replaces the product's item with a copy carrying the new confirmation, then reprices. The
	 * product is expected to be in the order: the item is found by id through itemMap and replaced
	 * at its indexOf position.
	 */
	public Order setItemConfirmation(boolean confirmed, Product product)
	{
		ArrayList<OrderItem> modifiedItems = new ArrayList<>(
				this.items);

		OrderItem oldItem = this.itemMap.get(product.getId());
		OrderItem newItem = OrderItem.withConfirmation(oldItem,
				confirmed);
		modifiedItems.set(modifiedItems.indexOf(oldItem), newItem);

		return fromOrderWithItems(this, modifiedItems,
				this.prepaidQuantityMap);
	}

	/**
	 * A positive quantity replaces an existing item, keeping its confirmation, or appends a new
	 * unconfirmed one; zero or less removes the item. The current own prepaid map is passed to the
	 * final repricing.
	 */
	public Order setItemQuantity(int quantity, Product product)
	{
		Order intermediateOrder = this;
		ArrayList<OrderItem> modifiedItems = new ArrayList<>(
				this.items);

		if (quantity > 0) {
			OrderItem oldItem = this.itemMap.get(product.getId());
			OrderItem newItem = OrderItem.fromProductWithQuantityAndConfirmation(
					product, quantity,
					oldItem != null && oldItem.getConfirmationConfirmed());

			if (oldItem != null) {
				modifiedItems.set(modifiedItems.indexOf(oldItem), newItem);
			}
			else {
				// Update schedule from order if we need to
				if (newItem.getProduct()
						.getSchedule() != Schedule.ONCE) {
					// Adding a product with a repeating schedule switches the order to that
					// schedule first, which drops items on other repeating schedules; the list is
					// taken from that filtered order before the new item is appended.
					intermediateOrder = Order.fromOrderWithSchedule(
							intermediateOrder,
							newItem.getProduct()
									.getSchedule());
					modifiedItems = new ArrayList<>(
							intermediateOrder.getItems());
				}
				modifiedItems.add(newItem);
			}
		}
		else {
			OrderItem oldItem = this.itemMap.get(product.getId());
			if (oldItem != null) {
				modifiedItems.remove(oldItem);

				// If we've removed a product in a voucher...
				if (intermediateOrder.voucher != null &&
						intermediateOrder.voucher.getProduct() != null &&
						intermediateOrder.voucher.getProduct()
								.getId() == product.getId()) {
					// Remove the voucher
					intermediateOrder = Order.fromOrderWithVoucher(
							intermediateOrder, null);
				}
			}
		}

		// Repricing starts from intermediateOrder, so any schedule or voucher change made above
		// carries into the result.
		return fromOrderWithItems(intermediateOrder, modifiedItems,
				this.prepaidQuantityMap);
	}

	@Override
	public boolean equals(Object o)
	{
		// Two orders are equal only with the same id and the same updatedAt, so a copy made by a
		// with-style factory, which stamps now, normally differs from its source.
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}

		Order order = (Order)o;

		if (this.id != order.id) {
			return false;
		}

		return Objects.equal(this.updatedAt, order.updatedAt);
	}

	@Override
	public int hashCode()
	{
		// Hashes the id alone by folding its high and low 32 bits; this agrees with equals because
		// equal orders share an id.
		return (int)(this.id ^ this.id >>> 32);
	}

	@Override
	public String toString()
	{
		// The pound sign is fixed text rather than the merchant's formatter. A quantity of 0 or 1
		// reads "item" and above 1 reads "items", for example "42. £20.50 for 3 items".
		String sb = this.id +
				". " + "£" +
				this.totalPrice + " for " +
				this.totalItemQuantity + " item" +
				(this.totalItemQuantity > 1 ? "s" : "");
		return sb;
	}

	public long getId()
	{
		return this.id;
	}

	public boolean isPlaced()
	{
		// Any state above ORDER_IN_BASKET counts as placed, cancelled and completed included.
		return this.state > ORDER_IN_BASKET;
	}

	public boolean isLive()
	{
		// Everything below ORDER_CANCELLED is live, so baskets and delivered orders are live too.
		return this.state < ORDER_CANCELLED;
	}

	public boolean isActive()
	{
		// Uses the stored state rather than getState; the 12-hour promotion only moves collected
		// to in progress, and both count as active.
		return this.state == ORDER_PLACED || this.state == ORDER_COLLECTED ||
				this.state == ORDER_IN_PROGRESS;
	}

	public List<OrderItem> getItems()
	{
		return this.items;
	}

	public DateTime getModified()
	{
		return this.updatedAt;
	}

	public DateTime getOrderPlacedAt()
	{
		return this.createdAt;
	}

	public long getAreaId()
	{
		return this.areaId;
	}

	public BigDecimal getSubtotalPrice()
	{
		return this.subtotalPrice;
	}

	public Address getAddress()
	{
		return this.address;
	}

	public LocalDate getCollectionDate()
	{
		return this.collectionLocalDate;
	}

	public LocalDate getDeliveryDate()
	{
		return this.deliveryLocalDate;
	}

	public LocalTime getCollectionTime()
	{
		return this.collectionLocalTime;
	}

	public LocalTime getDeliveryTime()
	{
		return this.deliveryLocalTime;
	}

	@Nullable
	public DateTime getCollectionDateTime()
	{
		// Combines the local date and time in the merchant's time zone; null when either half is
		// missing.
		return this.collectionLocalDate != null &&
				this.collectionLocalTime != null ?
				this.collectionLocalDate.toDateTime(
						this.collectionLocalTime,
						this.merchant.getTimeZone()) :
				null;
	}

	@Nullable
	public DateTime getDeliveryDateTime()
	{
		// Same rule as the collection slot, applied to delivery.
		return this.deliveryLocalDate != null &&
				this.deliveryLocalTime != null ?
				this.deliveryLocalDate.toDateTime(
						this.deliveryLocalTime,
						this.merchant.getTimeZone()) :
				null;
	}

	public int getTotalItemQuantity()
	{
		return this.totalItemQuantity;
	}

	public String getFormattedTotalItemQuantity()
	{
		LocalisationProvider l = Container.obtain(LocalisationProvider.class);
		// Zero items has its own key, a count above 1 is passed as item_quantity, and exactly 1
		// takes the singular key.
		if (this.totalItemQuantity == 0) {
			return l.localise("order_no_items");
		}
		else if (this.totalItemQuantity > 1) {
			return l.localise("order_item_plural", "item_quantity", this.totalItemQuantity);
		}
		else {
			return l.localise("order_item_single");
		}
	}

	public BigDecimal getTotalPrice()
	{
		return this.totalPrice;
	}

	public boolean isUnderMinimumOrderValue()
	{
		// Compares the raw item total, because subtotalPrice has already been raised to the
		// minimum and could never be below it. Items worth 12 against a minimum of 15 give true.
		return this.totalItemPrice.compareTo(this.getMinimumValue()) < 0;
	}

	public BigDecimal getMinimumValue()
	{
		// The voucher's minimum replaces the merchant's whenever a voucher is set, the same choice
		// the constructor makes.
		return this.voucher != null ?
				this.voucher.getMinimumOrderValue() :
				this.merchant.getMinimumOrderValue();
	}

	public String getFormattedDiscountValue()
	{
		return "-" + this.merchant.formatWithCurrencySymbol(this.getDiscountValue(), true);
	}

	public BigDecimal getDiscountValue()
	{
		// A voucher with a zero percentage gives its fixed amount directly. Otherwise the discount
		// is the prepaid-reduced subtotal minus the voucher's result on it, using the merged
		// prepaidMap: a subtotal of 30, prepaid 5 and applyTo returning 22.5 give 2.5. No voucher
		// gives zero.
		BigDecimal noDiscount = BigDecimal.ZERO;

		return this.voucher != null ?
				this.voucher.getDiscountPercentage()
						.compareTo(BigDecimal.ZERO) == 0 ?
						this.voucher.getDiscountAmount() :
						this.subtotalPrice.subtract(
								this.totalPrepaid)
								.subtract(this.voucher.applyTo(
										this.subtotalPrice.subtract(this.totalPrepaid),
										this.items, this.prepaidMap, this.totalPrepaid)) :
				noDiscount;
	}

	public Merchant getMerchant()
	{
		return this.merchant;
	}

	public String getSpecialInstructions()
	{
		return this.specialInstructions;
	}

	public boolean isPackagingReduced()
	{
		return this.reducedPackaging;
	}

	public Voucher getVoucher()
	{
		return this.voucher;
	}

	// Round thumbnail of the item image at the given index, or null if there is none
	public String getItemImageURL(int index, int resolution)
	{
		// An index past the list gives null. Otherwise it builds a square image with sides of
		// resolution, a corner radius of half that (integer division rounds an odd resolution
		// down) and JPEG output.
		return index < this.itemImageUrls.size() ?
				Container.obtain(Thumbor.class)
						.buildImage(this.itemImageUrls.get(index))
						.resize(resolution, resolution)
						.filter(ThumborUrlBuilder.roundCorner(resolution / 2),
								ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.JPEG))
						.toUrl() :
				null;
	}

	// Longest turnaround in order
	public Duration getTurnaround()
	{
		// Keeps the longest product turnaround. When that stays zero, with no items or only zero
		// turnarounds, the default_turnaround setting is used, falling back to 48 hours.
		Duration longestTurnaround = Duration.ZERO;
		for (OrderItem item : this.items) {
			longestTurnaround = longestTurnaround.isShorterThan(
					item.getProduct()
							.getTurnaround()) ?
					item.getProduct()
							.getTurnaround() :
					longestTurnaround;
		}

		return longestTurnaround.isEqual(Duration.ZERO) ?
				Container.obtain(ConfigurationProvider.class)
						.getDurationSetting("default_turnaround",
								Duration.standardHours(48)) :
				longestTurnaround;
	}

	public int getState()
	{
		// A collected order reads as in progress once its collection slot is more than 12 hours
		// past: collected at 09:00, it reads as in progress just after 21:00. Other states, and
		// collected orders without a slot, pass through unchanged.
		return this.state == ORDER_COLLECTED &&
				this.getCollectionDateTime() != null &&
				this.getCollectionDateTime()
						.plusHours(12)
						.isBefore(DateTime.now()) ?
				ORDER_IN_PROGRESS :
				this.state;
	}

	public DateTime getCancelled()
	{
		return this.cancelledAt;
	}

	public String getStatusTitle()
	{
		// Titles follow getState, so the 12-hour promotion applies. Placed and in-progress titles
		// depend on whether a slot is set, while cancelled and completed include a PrettyTime
		// relative time or a fixed fallback phrase.
		PrettyTime pt = Container.obtain(PrettyTime.class);
		LocalisationProvider l = Container.obtain(LocalisationProvider.class);
		String someTimeAgo = l.localise("order_status_some_time_ago");

		switch (this.getState()) {
		case ORDER_PLACED:
			return this.getCollectionDateTime() != null ?
					l.localise("order_status_placed_scheduled_collection") :
					l.localise("order_status_placed_reschedule_collection");

		case ORDER_COLLECTED:
			return l.localise("order_status_collected");

		case ORDER_IN_PROGRESS:
			return this.getDeliveryDateTime() != null ?
					l.localise("order_status_in_progress_scheduled_delivery") :
					l
							.localise("order_status_in_progress_reschedule_delivery");

		case ORDER_DELIVERED:
			return l.localise("order_status_delivered");

		case ORDER_CANCELLED:
			return l.localise("order_status_cancelled", "time",
					this.cancelledAt != null ?
							pt.format(this.cancelledAt.toDate()) :
							someTimeAgo);

		case ORDER_COMPLETED:
			return l.localise("order_status_completed", "time",
					this.getDeliveryDateTime() != null ?
							pt.format(this.getDeliveryDateTime()
									.toDate()) :
							someTimeAgo);

		default:
			return "";
		}
	}

	public String getStatusSubtitle()
	{
		PrettyTime pt = Container.obtain(PrettyTime.class);
		LocalisationProvider l = Container.obtain(LocalisationProvider.class);
		String out;

		switch (this.getState()) {
		case ORDER_PLACED:
			// With the slot ahead, shows due relative to it; within an hour after, any time now;
			// later, due relative to the slot plus one hour. For a 10:00 slot, 10:30 gives any
			// time now and 12:00 gives a time phrased as past.
			DateTime collectionDateTime = this.getCollectionDateTime();
			if (collectionDateTime == null) {
				out = l.localise("order_status_subtitle_no_time_set");
			}
			else if (collectionDateTime.isAfterNow()) {
				out = l.localise(
						"order_status_subtitle_due_with_time",
						"time", pt.format(
								collectionDateTime.toDate()));
			}
			else if (collectionDateTime.plusHours(1)
					.isAfterNow()) {
				out = l.localise("order_status_subtitle_any_time_now");
			}
			else {
				out = l.localise("order_status_subtitle_due_with_time", "time",
						pt.format(collectionDateTime.plusHours(1)
								.toDate()));
			}
			break;

		case ORDER_COLLECTED:
			// The driver's last position time is preferred over the collection slot.
			DateTime collectionTime = this.driver != null ?
					this.driver.getPositionTime() :
					this.getCollectionDateTime();
			out = collectionTime == null ?
					l.localise("order_status_subtitle_collected_some_time_ago") :
					l.localise("order_status_subtitle_collected_with_time", "time",
							pt.format(collectionTime.toDate()));
			break;

		case ORDER_IN_PROGRESS:
			// Same three-way rule as the placed case, applied to the delivery slot.
			DateTime deliveryDateTime = this.getDeliveryDateTime();
			if (deliveryDateTime == null) {
				out = l.localise("order_status_subtitle_no_time_set");
			}
			else if (deliveryDateTime.isAfterNow()) {
				out = l.localise(
						"order_status_subtitle_due_with_time",
						"time", pt.format(
								deliveryDateTime.toDate()));
			}
			else if (deliveryDateTime.plusHours(1)
					.isAfterNow()) {
				out = l.localise("order_status_subtitle_any_time_now");
			}
			else {
				out = l.localise("order_status_subtitle_due_with_time", "time",
						pt.format(deliveryDateTime.plusHours(1)
								.toDate()));
			}
			break;

		case ORDER_DELIVERED:
			DateTime deliveredAt = this.driver != null ?
					this.driver.getPositionTime() :
					this.getDeliveryDateTime();
			out = deliveredAt == null ?
					l.localise("order_status_subtitle_delivered_some_time_ago") :
					l.localise("order_status_subtitle_delivered_with_time", "time",
							pt.format(deliveredAt.toDate()));
			break;

		case ORDER_CANCELLED:
		case ORDER_COMPLETED:
		default:
			out = "";
		}

		// Repeating orders get the schedule label and a bullet as a prefix, even when out is
		// empty.
		return this.schedule == Schedule.ONCE ?
				out :
				getLabel(this.schedule) + " • " + out;
	}

	public String getStatusIcon()
	{
		// Returns a one-character code chosen by getState. Placed and in-progress orders without a
		// slot share a code, and baskets and unknown states get the default code.
		switch (this.getState()) {
		case ORDER_PLACED:
			return this.getCollectionDateTime() != null ?
					"I" :
					"E";

		case ORDER_COLLECTED:
			return "F";

		case ORDER_IN_PROGRESS:
			return this.getDeliveryDateTime() != null ?
					"n" :
					"E";

		case ORDER_DELIVERED:
			return "<";

		case ORDER_CANCELLED:
			return "j";

		case ORDER_COMPLETED:
			return "K";

		default:
			return "L";
		}
	}

	/**
	 * Picks the sort time from the stored state: the cancellation time, the delivery slot from
	 * collected through completed, otherwise the collection slot. A missing value falls back to
	 * now, so undated orders sort as current.
	 */
	private DateTime getComparisonDateTime()
	{
		@Nullable
		DateTime comparisonDateTime;
		switch (this.state) {
		case ORDER_CANCELLED:
			comparisonDateTime = this.cancelledAt;
			break;

		case ORDER_COLLECTED:
		case ORDER_IN_PROGRESS:
		case ORDER_DELIVERED:
		case ORDER_COMPLETED:
			comparisonDateTime = this.getDeliveryDateTime();
			break;

		default:
			comparisonDateTime = this.getCollectionDateTime();
			break;
		}

		return MoreObjects.firstNonNull(comparisonDateTime, DateTime.now());
	}

	public String getPlacedText()
	{
		return Container.obtain(LocalisationProvider.class)
				.localise("order_status_placed");
	}

	public String getCollectedText()
	{
		return Container.obtain(LocalisationProvider.class)
				.localise("order_status_collected");
	}

	public String getProgressText()
	{
		return Container.obtain(LocalisationProvider.class)
				.localise("order_status_in_progress");
	}

	public String getDeliveredText()
	{
		return Container.obtain(LocalisationProvider.class)
				.localise("order_status_delivered");
	}

	@Override
	public int compareTo(Order other)
	{
		// Live orders sort before finished ones because other's flag is compared with this one's.
		// Within a group, later times come first, since other's time is compared against this
		// one's.
		int isActiveDiff = Booleans.compare(other.isLive(), this.isLive());
		return isActiveDiff == 0 ?
				other.getComparisonDateTime()
						.compareTo(
								this.getComparisonDateTime()) :
				isActiveDiff;
	}

	public BigDecimal getCollectionFee()
	{
		return this.collectionFee;
	}

	public BigDecimal getDeliveryFee()
	{
		return this.deliveryFee;
	}

	public Driver getDriver()
	{
		return this.driver;
	}

	public static String toProductIds(Order order)
	{
		// Joins product ids with commas and then trims the trailing comma; the max with 0 keeps an
		// order with no items at an empty string.
		StringBuilder collapsedItems = new StringBuilder();
		for (OrderItem item : order.getItems()) {
			collapsedItems.append(item.getProduct()
					.getId());
			collapsedItems.append(",");
		}
		collapsedItems.setLength(Math.max(0,
				collapsedItems.length() - 1));
		return collapsedItems.toString();
	}
}
