// Stand-in for the app's backend: in-memory catalogue, accounts, sessions and orders seeded from seed.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String[] ACCOUNT_KEYS = {"first_name", "last_name", "email", "phone", "date_of_birth", "gender",
            "card_number_suffix", "card_origin", "opt_in", "referral_code", "referral_link"};
    private static final List<String> ORIGINS = Arrays.asList("manual_entry", "apple_pay", "android_pay", "amazon_pay",
            "business_account", "paypal", "cash");
    private static final List<String> SCHEDULES = Arrays.asList("once", "weekly", "fortnightly", "monthly");

    /** An error answer: the status and the {"error": …} body with its flags. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        Fail(int status, String message, String... flags) {
            super(message);
            this.status = status;
            body.addProperty("error", message);
            for (String flag : flags) body.addProperty(flag, true);
        }
    }

    final Slots slots;
    private final JsonObject seed;
    private final JsonObject merchant;
    private final ZoneId zone;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, JsonObject> products = new HashMap<>();
    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String[]> links = new HashMap<>();
    private final Map<String, String> lastLinks = new HashMap<>();
    private final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    private final Map<Long, Long> runs = new LinkedHashMap<>();
    private final Set<String> optIns = new HashSet<>();
    private final JsonArray inbox = new JsonArray();
    private long nextAccount = 100, nextOrder = 2000, nextAddress = 100;

    Store(JsonObject seed) {
        this.seed = seed;
        merchant = seed.getAsJsonObject("merchant");
        zone = ZoneId.of(merchant.get("timezone").getAsString());
        slots = new Slots(seed.getAsJsonObject("slot_rules"), zone);
        for (JsonElement p : seed.getAsJsonArray("products")) products.put(id(p), p.getAsJsonObject());
        for (JsonElement a : seed.getAsJsonArray("accounts")) accounts.put(id(a), a.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("orders")) {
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

    static JsonObject loadSeed() {
        Path file = Paths.get("stubs/server/seed.json");
        try (InputStream in = Files.exists(file) ? Files.newInputStream(file) : Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not found");
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JsonObject localisation() {
        return seed.getAsJsonObject("localisation");
    }

    JsonObject config() {
        return seed.getAsJsonObject("appconfig");
    }

    JsonArray helpCategories() {
        return seed.getAsJsonArray("help_categories");
    }

    // ---- merchant, catalogue, coverage

    JsonObject merchant(long id) {
        if (id != merchant.get("id").getAsLong()) throw new Fail(404, "No such merchant");
        return merchant;
    }

    JsonObject merchantFor(String postcode, double lat, double lng) {
        return area(postcode) != null || nearArea(lat, lng) != null ? merchant : null;
    }

    JsonArray catalogue(long merchantId, String kind) {
        merchant(merchantId);
        return seed.getAsJsonArray(kind);
    }

    JsonObject area(String postcode) {
        for (JsonElement a : seed.getAsJsonArray("areas")) {
            if (postcode != null && a.getAsJsonObject().getAsJsonObject("postcodes").has(postcode.trim())) return a.getAsJsonObject();
        }
        return null;
    }

    JsonObject area(long id) {
        for (JsonElement a : seed.getAsJsonArray("areas")) if (id(a) == id) return a.getAsJsonObject();
        return null;
    }

    private JsonObject nearArea(double lat, double lng) {
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            JsonObject a = e.getAsJsonObject();
            if ((lat != 0 || lng != 0) && metres(lat, lng, a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble()) < 3000) return a;
        }
        return null;
    }

    JsonArray checkAddress(String line1, String line2, String town, String country, String postcode) {
        JsonArray out = new JsonArray();
        JsonObject known = area(postcode);
        if (known != null && !line1.trim().isEmpty()
                && known.getAsJsonObject("postcodes").get(postcode.trim()).getAsString().equalsIgnoreCase(town.trim())) return out;
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            JsonObject a = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> pc : a.getAsJsonObject("postcodes").entrySet()) {
                if (!pc.getKey().equals(postcode.trim()) && !pc.getValue().getAsString().equalsIgnoreCase(town.trim())) continue;
                JsonObject address = new JsonObject();
                address.addProperty("id", 0);
                address.addProperty("line_1", line1);
                address.addProperty("line_2", line2);
                address.add("town", pc.getValue());
                address.addProperty("postcode", pc.getKey());
                address.addProperty("country", country);
                address.add("latitude", a.get("latitude"));
                address.add("longitude", a.get("longitude"));
                address.addProperty("geocode_source", "postcode_only");
                out.add(address);
            }
        }
        return out;
    }

    long turnaround(String productIds) {
        long seconds = 0;
        for (String id : productIds == null ? new String[0] : productIds.split(",")) {
            JsonObject p = id.trim().matches("\\d+") ? products.get(Long.parseLong(id.trim())) : null;
            if (p != null) seconds = Math.max(seconds, duration(str(p, "turnaround_time", null)));
        }
        return seconds > 0 ? seconds : duration(config().get("default_turnaround").getAsString());
    }

    synchronized JsonArray questions(long merchantId, String kind, long id) {
        merchant(merchantId);
        JsonArray out = new JsonArray();
        for (JsonElement q : seed.getAsJsonArray("questions")) {
            if (q.getAsJsonObject().get("on").getAsString().equals(kind + "/" + id)) out.add(q);
        }
        return out;
    }

    synchronized void ask(long merchantId, String kind, long id, String email, JsonObject body) {
        merchant(merchantId);
        if (str(body, "question", "").trim().isEmpty()) throw new Fail(422, "Please type your question");
        JsonObject q = body.deepCopy();
        q.addProperty("on", kind + "/" + id);
        q.addProperty("email", email);
        inbox.add(q);
    }

    synchronized JsonObject voucher(String code, Instant at, long customer) {
        for (JsonElement e : seed.getAsJsonArray("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (!v.get("code").getAsString().equalsIgnoreCase(code.trim())) continue;
            LocalDateTime end = LocalDateTime.parse(v.get("end_date").getAsString(), STAMP);
            if (end.toInstant(ZoneOffset.UTC).isBefore(at)) throw new Fail(400, "Voucher " + v.get("code").getAsString() + " expired on " + end.toLocalDate());
            if (v.has("new_customers_only") && customer > 0 && !list(customer).isEmpty()) {
                throw new Fail(400, "Voucher " + v.get("code").getAsString() + " is for new customers only");
            }
            return v;
        }
        throw new Fail(404, "We don't recognise the voucher code " + code);
    }

    synchronized int optIn(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid e-mail address");
        return optIns.add(email.toLowerCase(Locale.US)) ? 1 : 0;
    }

    // ---- accounts and sessions

    /** A8: the account id when a password can be asked for, else null after "e-mailing" a sign-in link. */
    synchronized Long recover(String emailOrMobile, boolean force) {
        for (JsonObject a : accounts.values()) {
            boolean email = a.get("email").getAsString().equalsIgnoreCase(emailOrMobile.trim());
            if (!email && !samePhone(a.get("phone").getAsString(), emailOrMobile)) continue;
            if (!force && a.has("password")) return id(a);
            String token = token(), expiry = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
            links.put(token, new String[]{a.get("id").getAsString(), expiry});
            String link = "signin?id=" + id(a) + "&token=" + token + "&expiry=" + expiry;
            lastLinks.put(a.get("email").getAsString().toLowerCase(Locale.US), link);
            System.out.println("Sign-in link for " + a.get("email").getAsString() + ": <scheme>://" + link);
            return null;
        }
        throw new Fail(404, "We could not find an account for " + emailOrMobile);
    }

    synchronized String signInLink(String email) {
        return lastLinks.get(email.toLowerCase(Locale.US));
    }

    /** A9/A10 GET: a live session, a password (expiry "" or absent) or a sign-in link token (expiry set). */
    synchronized JsonObject account(long id, String token, String expiry, Map<String, String> out) {
        JsonObject a = accounts.get(id);
        if (a != null && token != null && Long.valueOf(id).equals(sessions.get(token))) {
            out.put("access-token", token);
            return pub(a);
        }
        if (a == null) throw expiry == null ? expired() : new Fail(404, "We could not find your account");
        if (expiry != null && !expiry.isEmpty()) {
            String[] link = links.remove(token);
            if (link == null || !link[0].equals(String.valueOf(id)) || !link[1].equals(expiry)) throw new Fail(403, "This sign-in link is not valid any more");
            if (Long.parseLong(expiry) < System.currentTimeMillis() / 1000) throw new Fail(403, "This sign-in link has expired");
        } else if (!a.has("password") || !a.get("password").getAsString().equals(token)) {
            throw expiry == null ? expired() : new Fail(403, "Incorrect password");
        }
        out.put("access-token", session(id));
        return pub(a);
    }

    synchronized JsonObject register(JsonObject body, Map<String, String> out) {
        JsonObject a = new JsonObject();
        long id = nextAccount;
        a.addProperty("id", id);
        String name = str(body, "first_name", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        a.addProperty("referral_code", name.substring(0, Math.min(5, name.length())) + id);
        apply(a, body);
        nextAccount++;
        accounts.put(id, a);
        out.put("access-token", session(id));
        return pub(a);
    }

    synchronized JsonObject update(long id, String token, JsonObject body) {
        JsonObject a = signedIn(id, token).deepCopy();
        apply(a, body);
        accounts.put(id, a);
        return pub(a);
    }

    synchronized void delete(long id, String token) {
        signedIn(id, token);
        accounts.remove(id);
        sessions.values().removeIf(v -> v == id);
        orders.values().removeIf(o -> o.get("customer_id").getAsLong() == id);
    }

    private void apply(JsonObject a, JsonObject body) {
        for (String k : ACCOUNT_KEYS) if (body.has(k)) a.add(k, body.get(k));
        for (String k : new String[]{"password", "payment_token"}) if (body.has(k)) a.add(k, body.get(k));
        for (String k : new String[]{"first_name", "last_name", "phone"}) {
            if (str(a, k, "").trim().isEmpty()) throw new Fail(422, "Please enter your " + k.replace('_', ' '));
        }
        String email = str(a, "email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Please enter a valid e-mail address");
        if (!ORIGINS.contains(str(a, "card_origin", ""))) throw new Fail(422, "Please choose a payment method");
        String code = str(a, "referral_code", "");
        if (!code.matches("[A-Za-z0-9]{4,12}")) throw new Fail(422, "Referral codes are 4 to 12 letters or digits");
        List<String> taken = new ArrayList<>();
        for (JsonObject other : accounts.values()) {
            if (id(other) == id(a)) continue;
            if (other.get("email").getAsString().equalsIgnoreCase(email)) taken.add("emailTaken");
            if (samePhone(other.get("phone").getAsString(), a.get("phone").getAsString())) taken.add("mobileTaken");
            if (other.get("referral_code").getAsString().equalsIgnoreCase(code)) throw new Fail(409, "The referral code " + code + " is taken");
        }
        if (!taken.isEmpty()) {
            throw new Fail(409, taken.contains("emailTaken") ? "An account already uses " + email : "An account already uses this mobile number",
                    new HashSet<>(taken).toArray(new String[0]));
        }
        a.addProperty("updated_at", utcNow());
    }

    private JsonObject signedIn(long id, String token) {
        if (token == null || !Long.valueOf(id).equals(sessions.get(token)) || !accounts.containsKey(id)) throw expired();
        return accounts.get(id);
    }

    private static Fail expired() {
        return new Fail(401, "Your session has expired, please sign in again");
    }

    private String session(long id) {
        String token = token();
        sessions.put(token, id);
        return token;
    }

    private String token() {
        return new java.math.BigInteger(128, random).toString(16);
    }

    private static JsonObject pub(JsonObject a) {
        JsonObject o = new JsonObject();
        o.add("id", a.get("id"));
        for (String k : ACCOUNT_KEYS) if (a.has(k)) o.add(k, a.get(k));
        if (!o.has("card_number_suffix")) o.addProperty("card_number_suffix", "");
        o.add("updated_at", a.get("updated_at"));
        o.add("prepaid_items", new JsonArray());
        return o;
    }

    // ---- orders

    synchronized JsonArray orders(long customer, String token) {
        signedIn(customer, token);
        JsonArray out = new JsonArray();
        for (JsonObject o : list(customer)) out.add(view(o));
        return out;
    }

    synchronized JsonObject order(long customer, String token, long orderId) {
        signedIn(customer, token);
        return view(own(customer, orderId));
    }

    synchronized JsonObject place(long customer, String token, JsonObject body) {
        JsonObject account = signedIn(customer, token);
        if (!"cash".equals(str(account, "card_origin", ""))) throw new Fail(402, "Your card payment was declined, please pay by cash");
        JsonObject o = build(body, null, true, customer);
        o.addProperty("id", nextOrder++);
        o.addProperty("customer_id", customer);
        o.add("times", created(utcNow()));
        orders.put(id(o), o);
        return view(o);
    }

    synchronized JsonObject amend(long customer, String token, long orderId, JsonObject body) {
        signedIn(customer, token);
        JsonObject old = own(customer, orderId);
        int status = old.get("status").getAsInt();
        if (status < 1 || status > 3 || old.get("rated").getAsBoolean()) throw new Fail(409, "This order can no longer be changed");
        JsonObject o = build(body, old, true, 0);
        for (String k : new String[]{"id", "customer_id", "status", "times"}) o.add(k, old.get(k));
        orders.put(orderId, o);
        return view(o);
    }

    synchronized JsonObject cancel(long customer, String token, long orderId) {
        signedIn(customer, token);
        JsonObject o = own(customer, orderId);
        if (o.get("status").getAsInt() != 1) throw new Fail(409, "This order can no longer be cancelled");
        o.addProperty("status", 5);
        o.addProperty("deleted_at", utcNow());
        o.addProperty("updated_at", utcNow());
        runs.remove(orderId);
        return view(o);
    }

    synchronized JsonObject rate(long customer, String token, long orderId, int score, String feedback) {
        signedIn(customer, token);
        JsonObject o = own(customer, orderId);
        if (score < 0 || score > 2) throw new Fail(400, "Unknown rating");
        if (o.get("status").getAsInt() != 4 || o.get("rated").getAsBoolean()) throw new Fail(409, "This order cannot be rated");
        o.addProperty("rated", true);
        o.addProperty("status", 6);
        o.addProperty("rating", score);
        o.addProperty("feedback", feedback);
        o.addProperty("updated_at", utcNow());
        return view(o);
    }

    synchronized void contact(long customer, String token, JsonObject body) {
        signedIn(customer, token);
        if (str(body, "message", "").trim().isEmpty()) throw new Fail(422, "Please tell us how we can help");
        if (body.has("order_id")) own(customer, body.get("order_id").getAsLong());
        JsonObject ticket = body.deepCopy();
        ticket.addProperty("customer_id", customer);
        inbox.add(ticket);
    }

    /** Moves an order along; statuses 1 and 3 send the driver on the way, others take the driver off. */
    synchronized void setStatus(long orderId, int status) {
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
    synchronized JsonObject driver(long driverId) {
        JsonObject d = seed.getAsJsonArray("drivers").get(0).getAsJsonObject().deepCopy();
        if (id(d) != driverId) return null;
        long now = System.currentTimeMillis(), trip = seed.getAsJsonObject("slot_rules").get("trip_minutes").getAsLong() * 60000;
        double fromLat = merchant.get("default_latitude").getAsDouble(), fromLng = merchant.get("default_longitude").getAsDouble();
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
            job.addProperty("time", LocalDateTime.ofInstant(Instant.ofEpochMilli(run.getValue() + trip), zone).format(STAMP));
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
        if (o == null || o.get("customer_id").getAsLong() != customer) throw new Fail(404, "We could not find order " + orderId);
        return o;
    }

    private JsonObject view(JsonObject o) {
        JsonObject out = o.deepCopy();
        if (runs.containsKey(id(o))) out.add("current_driver", driver(id(seed.getAsJsonArray("drivers").get(0))));
        return out;
    }

    /** Prices, checks and totals an order body (A22/A23) against the catalogue, slots and vouchers. */
    private JsonObject build(JsonObject body, JsonObject old, boolean check, long customer) {
        JsonObject in = body.has("address") && body.get("address").isJsonObject() ? body.getAsJsonObject("address") : null;
        if (in == null || str(in, "line_1", "").trim().isEmpty() || str(in, "town", "").trim().isEmpty()) {
            throw new Fail(422, "Please enter your street and town");
        }
        String postcode = str(in, "postcode", "").trim();
        JsonObject area = area(postcode);
        if (area == null) throw new Fail(422, "We do not cover postcode " + postcode + " yet");
        JsonObject address = in.deepCopy();
        if (!in.has("id") || in.get("id").getAsLong() == 0) address.addProperty("id", nextAddress++);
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
            JsonObject p = products.get(sent.get("id").getAsLong());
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
            Fail f = new Fail(409, "Some items in your basket have changed, please check it", "invalidProducts");
            f.body.add("items", items);
            f.body.add("merchant", merchant);
            JsonObject known = null;
            try {
                known = code == null ? null : voucher(code, Instant.now(), 0);
            } catch (Fail ignored) {
            }
            f.body.add("voucher", known == null ? JsonNull.INSTANCE : known);
            f.body.add("prepaid_items", new JsonArray());
            throw f;
        }
        if (count == 0) throw new Fail(422, "Your basket is empty");
        if (turnaround == 0) turnaround = turnaround(null);

        String schedule = str(body, "schedule", "once");
        if (!SCHEDULES.contains(schedule)) throw new Fail(422, "Unknown schedule " + schedule);
        if (!"once".equals(schedule) && !merchant.get("repeat_orders").getAsBoolean()) throw new Fail(422, "Repeat orders are not available");

        String col = str(body, "collection_time", null), del = str(body, "delivery_time", null);
        if (col == null || del == null) {
            throw new Fail(422, col == null ? "Please choose a collection time" : "Please choose a delivery time", "invalidTime");
        }
        LocalDateTime c, d;
        try {
            c = LocalDateTime.parse(col, STAMP);
            d = LocalDateTime.parse(del, STAMP);
        } catch (DateTimeParseException e) {
            throw new Fail(422, "Please choose your times again", "invalidTime");
        }
        if (check) {
            boolean sameCollection = old != null && col.equals(str(old, "collection", null));
            if (!sameCollection && old != null && old.get("status").getAsInt() >= 2) throw new Fail(409, "Your order has already been collected");
            String why = sameCollection ? null : slots.checkCollection(c);
            if (why == null && !(sameCollection && del.equals(str(old, "delivery", null)))) why = slots.checkDelivery(c, d, turnaround);
            if (why != null) throw new Fail(422, why, "invalidTime");
        }

        JsonObject voucher = code == null ? null : voucher(code, Instant.now(), customer);
        BigDecimal subtotal = sum.max(money(voucher != null ? voucher : merchant, voucher != null ? "order_value" : "minimum_order_value"));
        BigDecimal discount = BigDecimal.ZERO;
        if (voucher != null) {
            BigDecimal value = money(voucher, "discount_value"), percent = money(voucher, "discount_percent");
            discount = subtotal.subtract(value).multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).add(value).min(subtotal);
        }
        BigDecimal waive = merchant.get("waive_fee_threshold").isJsonNull() ? BigDecimal.ZERO : money(merchant, "waive_fee_threshold");
        BigDecimal fee = waive.signum() > 0 && subtotal.compareTo(waive) >= 0 ? BigDecimal.ZERO : money(merchant, "transaction_fee");
        BigDecimal collectionFee = new BigDecimal(slots.fee(c)), deliveryFee = new BigDecimal(slots.fee(d));

        JsonObject o = new JsonObject();
        o.add("address", address);
        o.addProperty("timezone", zone.getId());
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
        o.add("merchant", merchant);
        return o;
    }

    // ---- helpers

    private static JsonObject created(String utc) {
        JsonObject at = new JsonObject(), times = new JsonObject();
        at.addProperty("utc", utc);
        times.add("created_at", at);
        return times;
    }

    private static boolean samePhone(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return x.length() >= 8 && y.length() >= 8 && x.substring(x.length() - 8).equals(y.substring(y.length() - 8));
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static long duration(String iso) {
        return iso != null && iso.matches("PT\\d+S") ? Long.parseLong(iso.substring(2, iso.length() - 1)) : 0;
    }

    private static BigDecimal money(JsonObject o, String key) {
        return new BigDecimal(o.get(key).getAsString());
    }

    private static String plain(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String utcNow() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static long id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsLong();
    }

    static JsonPrimitive number(long n) {
        return new JsonPrimitive(n);
    }
}
