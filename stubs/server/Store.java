// Stand-in for the app's backend: in-memory catalogue, coverage, accounts and sessions seeded from seed.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps all backend data in memory, starting from one JSON seed read from stubs/server/seed.json
 * or else from the classpath. The constructor indexes products and deep copies of accounts by id,
 * and builds Slots from the merchant's time zone. Coverage matches a trimmed postcode to an area,
 * or coordinates within 3000 metres of one. Register and update go through apply, which checks
 * fields and uniqueness and throws Fail carrying a status and a flagged JSON body. Sessions map
 * random 128-bit hex tokens to account ids; recover may instead issue a one-hour sign-in link that
 * account consumes once.
 */
final class Store {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String[] ACCOUNT_KEYS = {"first_name", "last_name", "email", "phone", "date_of_birth", "gender",
            "card_number_suffix", "card_origin", "opt_in", "referral_code", "referral_link"};
    private static final List<String> ORIGINS = Arrays.asList("manual_entry", "apple_pay", "android_pay", "amazon_pay",
            "business_account", "paypal", "cash");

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
    final JsonObject seed;
    final JsonObject merchant;
    final ZoneId zone;
    final JsonArray inbox = new JsonArray();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, JsonObject> products = new HashMap<>();
    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String[]> links = new HashMap<>();
    private final Map<String, String> lastLinks = new HashMap<>();
    private final Set<String> optIns = new HashSet<>();
    private long nextAccount = 100;

    Store(JsonObject seed) {
        this.seed = seed;
        merchant = seed.getAsJsonObject("merchant");
        zone = ZoneId.of(merchant.get("timezone").getAsString());
        slots = new Slots(seed.getAsJsonObject("slot_rules"), zone);
        for (JsonElement p : seed.getAsJsonArray("products")) products.put(id(p), p.getAsJsonObject());
        for (JsonElement a : seed.getAsJsonArray("accounts")) accounts.put(id(a), a.getAsJsonObject().deepCopy());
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

    JsonObject product(long id) {
        return products.get(id);
    }

    long turnaround(String productIds) {
        long seconds = 0;
        for (String id : productIds == null ? new String[0] : productIds.split(",")) {
            JsonObject p = id.trim().matches("\\d+") ? products.get(Long.parseLong(id.trim())) : null;
            if (p != null) seconds = Math.max(seconds, duration(str(p, "turnaround_time", null)));
        }
        return seconds > 0 ? seconds : duration(config().get("default_turnaround").getAsString());
    }

    JsonArray questions(long merchantId, String kind, long id) {
        merchant(merchantId);
        JsonArray out = new JsonArray();
        for (JsonElement q : seed.getAsJsonArray("questions")) {
            if (q.getAsJsonObject().get("on").getAsString().equals(kind + "/" + id)) out.add(q);
        }
        return out;
    }

    void ask(long merchantId, String kind, long id, String email, JsonObject body) {
        merchant(merchantId);
        if (str(body, "question", "").trim().isEmpty()) throw new Fail(422, "Please type your question");
        JsonObject q = body.deepCopy();
        q.addProperty("on", kind + "/" + id);
        q.addProperty("email", email);
        inbox.add(q);
    }

    int optIn(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid e-mail address");
        return optIns.add(email.toLowerCase(Locale.US)) ? 1 : 0;
    }

    // ---- accounts and sessions

    /** A8: the account id when a password can be asked for, else null after "e-mailing" a sign-in link. */
    Long recover(String emailOrMobile, boolean force) {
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

    String signInLink(String email) {
        return lastLinks.get(email.toLowerCase(Locale.US));
    }

    /** A9/A10 GET: a live session, a password (expiry "" or absent) or a sign-in link token (expiry set). */
    JsonObject account(long id, String token, String expiry, Map<String, String> out) {
        JsonObject a = accounts.get(id);
        if (a != null && token != null && Long.valueOf(id).equals(sessions.get(token))) {
            out.put("access-token", token);
            return pub(a);
        }
        if (a == null) throw expiry == null ? expired() : new Fail(404, "We could not find your account");
        if (expiry != null && !expiry.isEmpty()) {
            String[] link = links.get(token);
            if (link == null || !link[0].equals(String.valueOf(id)) || !link[1].equals(expiry)) throw new Fail(403, "This sign-in link is not valid any more");
            links.remove(token);
            if (Long.parseLong(expiry) < System.currentTimeMillis() / 1000) throw new Fail(403, "This sign-in link has expired");
        } else if (!a.has("password") || !a.get("password").getAsString().equals(token)) {
            throw expiry == null ? expired() : new Fail(403, "Incorrect password");
        }
        out.put("access-token", session(id));
        return pub(a);
    }

    JsonObject register(JsonObject body, Map<String, String> out) {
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

    JsonObject update(long id, String token, JsonObject body) {
        JsonObject a = signedIn(id, token).deepCopy();
        apply(a, body);
        accounts.put(id, a);
        return pub(a);
    }

    void delete(long id, String token) {
        signedIn(id, token);
        accounts.remove(id);
        sessions.values().removeIf(v -> v == id);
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

    JsonObject signedIn(long id, String token) {
        if (token == null || !Long.valueOf(id).equals(sessions.get(token)) || !accounts.containsKey(id)) throw expired();
        return accounts.get(id);
    }

    static Fail expired() {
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

    // ---- helpers

    private static boolean samePhone(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return x.length() >= 8 && y.length() >= 8 && x.substring(x.length() - 8).equals(y.substring(y.length() - 8));
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    static long duration(String iso) {
        return iso != null && iso.matches("PT\\d+S") ? Long.parseLong(iso.substring(2, iso.length() - 1)) : 0;
    }

    static BigDecimal money(JsonObject o, String key) {
        return new BigDecimal(o.get(key).getAsString());
    }

    static String plain(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String utcNow() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    static long id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsLong();
    }
}
