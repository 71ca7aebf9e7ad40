// Stand-in for the app's backend: orders, vouchers and drivers, priced and checked against the Store.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Store.duration;
import static server.Store.id;
import static server.Store.metres;
import static server.Store.money;
import static server.Store.plain;
import static server.Store.str;
import static server.Store.utcNow;

final class Orders {
    private static final List<String> SCHEDULES = Arrays.asList("once", "weekly", "fortnightly", "monthly");

    private final Store store;
    private final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    private final Map<Long, Long> runs = new LinkedHashMap<>();
    private long nextOrder = 2000, nextAddress = 100;

    Orders(Store store) {
        this.store = store;
        for (JsonElement e : store.seed.getAsJsonArray("orders")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject o = build(s, null, false, 0);
            o.add("id", s.get("id"));
            o.add("customer_id", s.get("account_id"));
            o.add("status", s.get("status"));
            o.add("rated", s.get("rated"));
            o.add("times", created(s.get("created").getAsString()));
            orders.put(id(o), o);
        }
    }

    void forget(long customer) {
        orders.values().removeIf(o -> o.get("customer_id").getAsLong() == customer);
    }

    JsonObject voucher(String code, Instant at, long customer) {
        for (JsonElement e : store.seed.getAsJsonArray("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (!v.get("code").getAsString().equalsIgnoreCase(code.trim())) continue;
            LocalDateTime end = LocalDateTime.parse(v.get("end_date").getAsString(), Store.STAMP);
            if (end.toInstant(ZoneOffset.UTC).isBefore(at)) throw new Store.Fail(400, "Voucher " + v.get("code").getAsString() + " expired on " + end.toLocalDate());
            if (v.has("new_customers_only") && customer > 0 && !list(customer).isEmpty()) {
                throw new Store.Fail(400, "Voucher " + v.get("code").getAsString() + " is for new customers only");
            }
            return v;
        }
        throw new Store.Fail(404, "We don't recognise the voucher code " + code);
    }

    JsonArray orders(long customer, String token) {
        store.signedIn(customer, token);
        JsonArray out = new JsonArray();
        for (JsonObject o : list(customer)) out.add(view(o));
        return out;
    }

    JsonObject order(long customer, String token, long orderId) {
        store.signedIn(customer, token);
        return view(own(customer, orderId));
    }

    JsonObject place(long customer, String token, JsonObject body) {
        JsonObject account = store.signedIn(customer, token);
        if (!"cash".equals(str(account, "card_origin", ""))) throw new Store.Fail(402, "Your card payment was declined, please pay by cash");
        JsonObject o = build(body, null, true, customer);
        o.addProperty("id", nextOrder++);
        o.addProperty("customer_id", customer);
        o.add("times", created(utcNow()));
        orders.put(id(o), o);
        return view(o);
    }

    JsonObject amend(long customer, String token, long orderId, JsonObject body) {
        store.signedIn(customer, token);
        JsonObject old = own(customer, orderId);
        int status = old.get("status").getAsInt();
        if (status < 1 || status > 3 || old.get("rated").getAsBoolean()) throw new Store.Fail(409, "This order can no longer be changed");
        JsonObject o = build(body, old, true, 0);
        for (String k : new String[]{"id", "customer_id", "status", "times"}) o.add(k, old.get(k));
        orders.put(orderId, o);
        return view(o);
    }

    JsonObject cancel(long customer, String token, long orderId) {
        store.signedIn(customer, token);
        JsonObject o = own(customer, orderId);
        if (o.get("status").getAsInt() != 1) throw new Store.Fail(409, "This order can no longer be cancelled");
        o.addProperty("status", 5);
        o.addProperty("deleted_at", utcNow());
        o.addProperty("updated_at", utcNow());
        runs.remove(orderId);
        return view(o);
    }

    JsonObject rate(long customer, String token, long orderId, int score, String feedback) {
        store.signedIn(customer, token);
        JsonObject o = own(customer, orderId);
        if (score < 0 || score > 2) throw new Store.Fail(400, "Unknown rating");
        if (o.get("status").getAsInt() != 4 || o.get("rated").getAsBoolean()) throw new Store.Fail(409, "This order cannot be rated");
        o.addProperty("rated", true);
        o.addProperty("status", 6);
        o.addProperty("rating", score);
        o.addProperty("feedback", feedback);
        o.addProperty("updated_at", utcNow());
        return view(o);
    }

    void contact(long customer, String token, JsonObject body) {
        store.signedIn(customer, token);
        if (str(body, "message", "").trim().isEmpty()) throw new Store.Fail(422, "Please tell us how we can help");
        if (body.has("order_id")) own(customer, body.get("order_id").getAsLong());
        JsonObject ticket = body.deepCopy();
        ticket.addProperty("customer_id", customer);
        store.inbox.add(ticket);
    }

    /** Moves an order along; statuses 1 and 3 send the driver on the way, others take the driver off. */
    void setStatus(long orderId, int status) {
        JsonObject o = orders.get(orderId);
        if (o == null || status < 0 || status > 6) throw new IllegalArgumentException("No order " + orderId + " or bad status " + status);
        o.addProperty("status", status);
        o.addProperty("rated", status == 6);
        o.addProperty("updated_at", utcNow());
        if (status == 5) o.addProperty("deleted_at", utcNow());
        if (status == 1 || status == 3) runs.put(orderId, System.currentTimeMillis());
        else runs.remove(orderId);
    }

    /** The driver's live JSON: position interpolated from the depot to the first order's address. */
    JsonObject driver(long driverId) {
        JsonObject d = store.seed.getAsJsonArray("drivers").get(0).getAsJsonObject().deepCopy();
        if (id(d) != driverId) return null;
        long now = System.currentTimeMillis(), trip = store.seed.getAsJsonObject("slot_rules").get("trip_minutes").getAsLong() * 60000;
        double fromLat = store.merchant.get("default_latitude").getAsDouble(), fromLng = store.merchant.get("default_longitude").getAsDouble();
        double lat = fromLat, lng = fromLng, speed = 0, course = 0;
        JsonArray jobs = new JsonArray();
        for (Map.Entry<Long, Long> run : runs.entrySet()) {
            JsonObject address = orders.get(run.getKey()).getAsJsonObject("address");
            double toLat = address.get("latitude").getAsDouble(), toLng = address.get("longitude").getAsDouble();
            double f = Math.min(1, (now - run.getValue()) / (double) trip);
            if (jobs.size() == 0) {
                lat = fromLat + (toLat - fromLat) * f;
                lng = fromLng + (toLng - fromLng) * f;
                speed = f < 1 ? metres(fromLat, fromLng, toLat, toLng) / (trip / 1000.0) : 0;
                course = (Math.toDegrees(Math.atan2((toLng - fromLng) * Math.cos(Math.toRadians(fromLat)), toLat - fromLat)) + 360) % 360;
            }
            JsonObject job = new JsonObject();
            job.addProperty("id", run.getKey());
            job.addProperty("state", f < 1 ? 1 : 2);
            job.addProperty("time", LocalDateTime.ofInstant(Instant.ofEpochMilli(run.getValue() + trip), store.zone).format(Store.STAMP));
            job.addProperty("locked", true);
            jobs.add(job);
        }
        d.addProperty("latitude", lat);
        d.addProperty("longitude", lng);
        d.addProperty("speed", speed);
        d.addProperty("course", course);
        d.add("orders", jobs);
        return d;
    }

    private List<JsonObject> list(long customer) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : orders.values()) if (o.get("customer_id").getAsLong() == customer) out.add(o);
        return out;
    }

    private JsonObject own(long customer, long orderId) {
        JsonObject o = orders.get(orderId);
        if (o == null || o.get("customer_id").getAsLong() != customer) throw new Store.Fail(404, "We could not find order " + orderId);
        return o;
    }

    private JsonObject view(JsonObject o) {
        JsonObject out = o.deepCopy();
        if (runs.containsKey(id(o))) out.add("current_driver", driver(id(store.seed.getAsJsonArray("drivers").get(0))));
        return out;
    }

    /** Prices, checks and totals an order body (A22/A23) against the catalogue, slots and vouchers. */
    private JsonObject build(JsonObject body, JsonObject old, boolean check, long customer) {
        JsonObject in = body.has("address") && body.get("address").isJsonObject() ? body.getAsJsonObject("address") : null;
        // The app blanks the town where its flavour has no town field (ConfigurationLoader.supportsTown).
        if (in == null || str(in, "line_1", "").trim().isEmpty()) {
            throw new Store.Fail(422, "Please enter your street");
        }
        String postcode = str(in, "postcode", "").trim();
        JsonObject area = store.area(postcode);
        if (area == null) throw new Store.Fail(422, "We do not cover postcode " + postcode + " yet");
        JsonObject address = in.deepCopy();
        address.addProperty("postcode", postcode);
        if (!in.has("country")) address.addProperty("country", "AU");
        if (!in.has("latitude") || !in.has("longitude") || Double.isNaN(in.get("latitude").getAsDouble())) {
            address.add("latitude", area.get("latitude"));
            address.add("longitude", area.get("longitude"));
        }

        JsonElement sentVoucher = body.get("voucher");
        String code = sentVoucher != null && sentVoucher.isJsonObject() ? str(sentVoucher.getAsJsonObject(), "code", null) : null;
        JsonArray items = new JsonArray(), images = new JsonArray();
        boolean changed = false;
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        long turnaround = 0;
        for (JsonElement e : body.has("items") ? body.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject(), sent = item.getAsJsonObject("product");
            JsonObject p = store.product(sent.get("id").getAsLong());
            int quantity = item.get("quantity").getAsInt();
            changed |= p == null || sent.has("price") && !sent.get("price").isJsonNull()
                    && new BigDecimal(sent.get("price").getAsString()).compareTo(money(p, "price")) != 0;
            if (p == null || quantity <= 0) continue;
            JsonObject line = new JsonObject();
            line.add("product", p);
            line.addProperty("quantity", quantity);
            line.addProperty("quantity_prepaid", 0);
            items.add(line);
            sum = sum.add(money(p, "price").multiply(BigDecimal.valueOf(quantity)));
            count += quantity;
            turnaround = Math.max(turnaround, duration(str(p, "turnaround_time", null)));
            if (!str(p, "large_image_url", "").isEmpty()) images.add(p.get("large_image_url"));
        }
        if (changed) {
            Store.Fail f = new Store.Fail(409, "Some items in your basket have changed, please check it", "invalidProducts");
            f.body.add("items", items);
            f.body.add("merchant", store.merchant);
            JsonObject known = null;
            try {
                known = code == null ? null : voucher(code, Instant.now(), 0);
            } catch (Store.Fail ignored) {
            }
            f.body.add("voucher", known == null ? JsonNull.INSTANCE : known);
            f.body.add("prepaid_items", new JsonArray());
            throw f;
        }
        if (count == 0) throw new Store.Fail(422, "Your basket is empty");
        if (turnaround == 0) turnaround = store.turnaround(null);

        String schedule = str(body, "schedule", "once");
        if (!SCHEDULES.contains(schedule)) throw new Store.Fail(422, "Unknown schedule " + schedule);
        if (!"once".equals(schedule) && !store.merchant.get("repeat_orders").getAsBoolean()) throw new Store.Fail(422, "Repeat orders are not available");

        String col = str(body, "collection_time", null), del = str(body, "delivery_time", null);
        if (col == null || del == null) {
            throw new Store.Fail(422, col == null ? "Please choose a collection time" : "Please choose a delivery time", "invalidTime");
        }
        LocalDateTime c, d;
        try {
            c = LocalDateTime.parse(col, Store.STAMP);
            d = LocalDateTime.parse(del, Store.STAMP);
        } catch (DateTimeParseException e) {
            throw new Store.Fail(422, "Please choose your times again", "invalidTime");
        }
        if (check) {
            boolean sameCollection = old != null && col.equals(str(old, "collection", null));
            if (!sameCollection && old != null && old.get("status").getAsInt() >= 2) throw new Store.Fail(409, "Your order has already been collected");
            String why = sameCollection ? null : store.slots.checkCollection(c);
            if (why == null && !(sameCollection && del.equals(str(old, "delivery", null)))) why = store.slots.checkDelivery(c, d, turnaround);
            if (why != null) throw new Store.Fail(422, why, "invalidTime");
        }

        JsonObject voucher = code == null ? null : voucher(code, Instant.now(), customer);
        BigDecimal subtotal = sum.max(money(voucher != null ? voucher : store.merchant, voucher != null ? "order_value" : "minimum_order_value"));
        BigDecimal discount = BigDecimal.ZERO;
        if (voucher != null) {
            BigDecimal value = money(voucher, "discount_value"), percent = money(voucher, "discount_percent");
            discount = subtotal.subtract(value).multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).add(value).min(subtotal);
        }
        BigDecimal waive = store.merchant.get("waive_fee_threshold").isJsonNull() ? BigDecimal.ZERO : money(store.merchant, "waive_fee_threshold");
        BigDecimal fee = waive.signum() > 0 && subtotal.compareTo(waive) >= 0 ? BigDecimal.ZERO : money(store.merchant, "transaction_fee");
        BigDecimal collectionFee = new BigDecimal(store.slots.fee(c)), deliveryFee = new BigDecimal(store.slots.fee(d));

        if (!in.has("id") || in.get("id").getAsLong() == 0) address.addProperty("id", nextAddress++);
        JsonObject o = new JsonObject();
        o.add("address", address);
        o.addProperty("timezone", store.zone.getId());
        o.addProperty("collection", col);
        o.addProperty("delivery", del);
        o.addProperty("collection_fee", plain(collectionFee));
        o.addProperty("delivery_fee", plain(deliveryFee));
        o.addProperty("total_quantity", count);
        o.addProperty("original_value", plain(subtotal));
        o.addProperty("prepaid_value", "0.00");
        o.addProperty("total_value", plain(subtotal.subtract(discount).add(fee).add(collectionFee).add(deliveryFee)));
        o.add("item_image_urls", images);
        o.addProperty("special_instructions", str(body, "special_instructions", ""));
        o.addProperty("reduced_packaging", body.has("reduced_packaging") && body.get("reduced_packaging").getAsBoolean());
        o.addProperty("rated", old != null && old.get("rated").getAsBoolean());
        o.addProperty("status", 1);
        o.add("items", items);
        if (voucher != null) o.add("voucher", voucher);
        o.add("area_id", area.get("id"));
        o.addProperty("updated_at", utcNow());
        o.addProperty("schedule", schedule);
        if (!str(body, "alt_phone", "").isEmpty()) o.add("alt_phone", body.get("alt_phone"));
        o.add("merchant", store.merchant);
        return o;
    }

    private static JsonObject created(String utc) {
        JsonObject at = new JsonObject(), times = new JsonObject();
        at.addProperty("utc", utc);
        times.add("created_at", at);
        return times;
    }
}
