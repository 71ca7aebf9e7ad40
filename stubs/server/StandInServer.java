// Stand-in for the app's backend server (see api.md): JDK HttpServer routing each call to the in-memory Store and Orders.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final String PREFIX = "/api";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final Store store = new Store(Store.loadSeed());
    private final Orders orders = new Orders(store);
    private final HttpServer http;
    private final ExecutorService executor;
    private volatile String versionNumber;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext(PREFIX, this::handle);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's BASE_URL preference; call paths are appended to it as they are. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The version announced in X-Version-Number on GET answers; null (the default) omits the header. */
    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /** Moves an order to a status (0-6); 1 or 3 also puts a driver on the way, shown as current_driver and streamed. */
    public void setOrderStatus(long orderId, int status) {
        synchronized (store) {
            orders.setStatus(orderId, status);
        }
    }

    /** The messages the app sent (questions and contact tickets), as a JSON array. */
    public String inbox() {
        synchronized (store) {
            return store.inbox.toString();
        }
    }

    /** The last sign-in link "e-mailed" to this account, as "signin?id=…&token=…&expiry=…" (prefix with the app's scheme and "://"). */
    public String signInLink(String email) {
        synchronized (store) {
            return store.signInLink(email);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (is(exchange.getRequestMethod(), path, "GET /drivers/*/updates")) {
                stream(exchange, Long.parseLong(path[2]));
                return;
            }
            String text = read(exchange.getRequestBody());
            JsonObject body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Map<String, String> headers = new HashMap<>();
            JsonElement result;
            synchronized (store) {
                result = route(exchange.getRequestMethod(), path, query, exchange.getRequestHeaders(), body, headers);
            }
            send(exchange, 200, result, headers);
        } catch (Store.Fail fail) {
            send(exchange, fail.status, fail.body, new HashMap<>());
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Bad request: " + e.getMessage());
            send(exchange, 400, error, new HashMap<>());
        }
    }

    private JsonElement route(String m, String[] s, Map<String, String> q, Headers h, JsonObject b, Map<String, String> out) {
        String token = h.getFirst("access-token");
        if (is(m, s, "GET /localisation")) return store.localisation();
        if (is(m, s, "GET /appconfig")) return store.config();
        if (is(m, s, "GET /merchants")) return store.merchantFor(required(q, "postcode"), decimal(q, "latitude"), decimal(q, "longitude"));
        if (is(m, s, "GET /merchants/*")) return store.merchant(Long.parseLong(s[2]));
        if (is(m, s, "GET /merchants/*/voucher")) {
            store.merchant(Long.parseLong(s[2]));
            return orders.voucher(required(q, "code"), instant(q.get("date")), Long.parseLong(q.getOrDefault("customer", "0")));
        }
        if (is(m, s, "GET /merchants/*/categories") || is(m, s, "GET /merchants/*/products")) {
            return store.catalogue(Long.parseLong(s[2]), s[3]);
        }
        if (is(m, s, "GET /merchants/*/*/*/questions") && s[3].matches("products|categories")) {
            return store.questions(Long.parseLong(s[2]), s[3], Long.parseLong(s[4]));
        }
        if (is(m, s, "POST /merchants/*/*/*/questions") && s[3].matches("products|categories")) {
            store.ask(Long.parseLong(s[2]), s[3], Long.parseLong(s[4]), q.getOrDefault("email", ""), b);
            return null;
        }
        if (is(m, s, "GET /optin")) return new JsonPrimitive(store.optIn(required(q, "email")));
        if (is(m, s, "GET /customers")) {
            Long id = store.recover(required(q, "email"), "true".equals(q.get("force")));
            return id == null ? null : new JsonPrimitive(id);
        }
        if (is(m, s, "POST /customers")) return store.register(b, out);
        if (is(m, s, "GET /customers/*")) return store.account(Long.parseLong(s[2]), token, h.getFirst("token-expiry"), out);
        if (is(m, s, "PUT /customers/*")) return store.update(Long.parseLong(s[2]), token, b);
        if (is(m, s, "DELETE /customers/*")) {
            store.delete(Long.parseLong(s[2]), token);
            orders.forget(Long.parseLong(s[2]));
            return null;
        }
        if (is(m, s, "GET /customers/*/orders")) return orders.orders(Long.parseLong(s[2]), token);
        if (is(m, s, "POST /customers/*/orders")) return orders.place(Long.parseLong(s[2]), token, b);
        if (is(m, s, "GET /customers/*/orders/*")) return orders.order(Long.parseLong(s[2]), token, Long.parseLong(s[4]));
        if (is(m, s, "PUT /customers/*/orders/*")) return orders.amend(Long.parseLong(s[2]), token, Long.parseLong(s[4]), b);
        if (is(m, s, "DELETE /customers/*/orders/*")) return orders.cancel(Long.parseLong(s[2]), token, Long.parseLong(s[4]));
        if (is(m, s, "POST /customers/*/orders/*/rating")) {
            return orders.rate(Long.parseLong(s[2]), token, Long.parseLong(s[4]), Integer.parseInt(required(q, "score")), q.getOrDefault("feedback", ""));
        }
        if (is(m, s, "POST /customers/*/contact")) {
            orders.contact(Long.parseLong(s[2]), token, b);
            return null;
        }
        if (is(m, s, "GET /zendesk/categories")) return store.helpCategories();
        if (is(m, s, "GET /checkaddress")) {
            return store.checkAddress(q.getOrDefault("line_1", ""), q.getOrDefault("line_2", ""), q.getOrDefault("town", ""),
                    q.getOrDefault("country", "AU"), q.getOrDefault("postcode", ""));
        }
        if ("GET".equals(m) && s.length == 2 && s[1].matches("(collection|delivery)-(dates|times)")) return slots(s[1], q);
        throw new Store.Fail(404, "Not found");
    }

    private JsonArray slots(String kind, Map<String, String> q) {
        JsonObject area = store.area(Long.parseLong(q.getOrDefault("area_id", "0")));
        if (area == null) area = store.area(q.get("postcode"));
        if (area == null) return new JsonArray();
        long areaId = area.get("id").getAsLong();
        if ("collection-dates".equals(kind)) return store.slots.collectionDates(areaId);
        if ("collection-times".equals(kind)) return store.slots.collectionTimes(LocalDate.parse(required(q, "date")));
        LocalDateTime collection = LocalDateTime.parse(required(q, "collection"), Store.STAMP);
        long turnaround = store.turnaround(q.get("products"));
        return "delivery-dates".equals(kind) ? store.slots.deliveryDates(areaId, collection, turnaround)
                : store.slots.deliveryTimes(LocalDate.parse(required(q, "date")), collection, turnaround);
    }

    /** A27: Server-Sent Events, one driver update a second, until the app closes the stream. */
    private void stream(HttpExchange exchange, long driverId) throws IOException {
        if (driver(driverId) == null) throw new Store.Fail(404, "No such driver");
        exchange.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
                if (i > 0) Thread.sleep(1000);
                out.write(("event: update\ndata: " + driver(driverId) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
            // the app closed the stream
        }
    }

    private JsonObject driver(long driverId) {
        synchronized (store) {
            return orders.driver(driverId);
        }
    }

    private void send(HttpExchange exchange, int status, JsonElement body, Map<String, String> extra) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Date", HTTP_DATE.format(Instant.now()));
        if (versionNumber != null && "GET".equals(exchange.getRequestMethod())) headers.set("X-Version-Number", versionNumber);
        for (Map.Entry<String, String> e : extra.entrySet()) headers.set(e.getKey(), e.getValue());
        headers.set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean is(String method, String[] path, String spec) {
        String[] parts = spec.split(" "), pattern = parts[1].split("/");
        if (!parts[0].equals(method) || pattern.length != path.length) return false;
        for (int i = 1; i < pattern.length; i++) {
            if (!"*".equals(pattern[i]) && !pattern[i].equals(path[i])) return false;
        }
        return true;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String required(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null) throw new Store.Fail(400, "Missing " + key);
        return value;
    }

    private static double decimal(Map<String, String> query, String key) {
        return query.containsKey(key) ? Double.parseDouble(query.get(key)) : 0;
    }

    private static Instant instant(String iso) {
        try {
            return iso == null ? Instant.now() : OffsetDateTime.parse(iso).toInstant();
        } catch (DateTimeParseException e) {
            return Instant.now();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
