/*
 * Creates requests that never reach a network: each send resolves against one shared map keyed by
 * URI path and calls the listener synchronously. Endpoints under "/automation" seed the map with
 * POST, PUT stores a body, GET and DELETE read one back, and a plain POST appends to a list and
 * numbers the body's id. setListener, and setBody where a body is sent, must be called before
 * send. Response headers are faked for a few known names.
 */
package com.wellavan.service;

import com.google.common.collect.Lists;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.request.JSONRequest;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A mock request factory that saves posted object's and returns them on GET requests.
 *
 * Any DELETE and GET requests that query objects that do not exist will fail with a {@link RequestException}.
 * Objects can be seeded by POSTing them to the resource path prefixed with "/automation".
 */
@Unsubscribe
public class MockRequestFactory implements RequestFactory {

    /**
     * Shared by every request this factory creates; values are single bodies, or lists that POST
     * creates.
     */
    private final Map<String,Object> resources = new HashMap<>();

    @Override
    public Request createRequest(final String endpoint, final String method, Class<?> responseClass) {
        final String uri = URI.create(endpoint).getPath();
        return new JSONRequest(responseClass){
            private RequestListener listener;
            private Object body;

            @Override public void send() {
                listener.requestStarted(this);
                // Tests the raw endpoint, not the path, so only an endpoint starting with
                // "/automation" seeds; "/automation/items" stores the body under "/items".
                if (endpoint.startsWith("/automation")) {
                    switch (method) {
                        case "POST":
                            resources.put(uri.substring("/automation".length()), body);
                            listener.requestCompleted(body, this);
                            break;
                        default:
                            // Any other method on an automation endpoint throws from send instead
                            // of reaching the listener.
                            throw new IllegalArgumentException(method);
                    }
                } else {
                    switch (method) {
                        case "PUT":
                            resources.put(uri, body);
                            listener.requestCompleted(body, this);
                            break;
                        // DELETE takes the same path as GET: it reports the stored value and
                        // leaves it in the map.
                        case "GET": case "DELETE":
                            if (resources.containsKey(uri)) {
                                listener.requestCompleted(resources.get(uri), this);
                            } else {
                                // The error goes to the listener and is echoed to standard error.
                                RequestException error = new RequestException("No seed supplied for " + uri, null);
                                listener.requestFailed(error, false, this);
                                System.err.println(error.getMessage());
                            }
                            break;
                        case "POST":
                            // The cast assumes any existing value at this path is a list, so a
                            // path first filled by PUT or a seed with a non-list value throws
                            // ClassCastException here.
                            List<Object> elements = (List<Object>) resources.computeIfAbsent(uri, path -> Lists.newArrayList());
                            try {
                                Field id = body.getClass().getDeclaredField("id");
                                id.setAccessible(true);
                                // The id is the body's one-based position, so the third body
                                // posted to "/items" gets id 3. getDeclaredField searches only the
                                // body's own class, so an inherited or missing id field ends in
                                // IllegalStateException.
                                id.setLong(body, elements.size() + 1);
                                id.setAccessible(false);
                            } catch (NoSuchFieldException | IllegalAccessException error) {
                                throw new IllegalStateException(error);
                            }
                            elements.add(body);
                            listener.requestCompleted(body, this);
                            break;
                        default:
                            throw new IllegalArgumentException(method);
                    }
                }
            }

            @Override public <T> void setListener(RequestListener<T> listener) { this.listener = listener; }

            // Kept locally for send and also handed to the base class.
            @Override public void setBody(Object body) {
                this.body = body;
                super.setBody(body);
            }

            @Override public String getResponseHeader(String key) {
                switch (key) {
                    case "Date":
                        // The current time in UTC, in HTTP date form with US day and month names.
                        DateTime now = DateTime.now();
                        DateTimeFormatter format = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss zzz").withZone(DateTimeZone.UTC).withLocale(Locale.US);
                        return format.print(now);
                    case "access-token":
                        return "mock_access_token";
                    case "X-Version-Number":
                        // Read at call time from the container's DeviceInformation.
                        return Container.obtain(DeviceInformation.class).getAppVersionNumber();
                }
                // Any other header name throws.
                throw new UnsupportedOperationException(key);
            }

            @Override protected void setJSONBody(String jsonBody) { }
            @Override protected void setJSONListener(RequestListener<String> listener) { }
            @Override public void cancel() { }
            @Override public void setURL(String url) { }
            @Override public void setIfModifiedSince(long dateInMillis) { }
            @Override public int getTimeout() { return 0; }
            @Override public void setTimeout(int milliseconds) { }
            @Override public void setHeader(String headerName, String headerValue) { }
        };
    }

    /**
     * Returns the path unchanged; no base URL is ever applied.
     */
    @Override public String createUrl(String relativePath) { return relativePath; }
    @Override public void setBaseUrl(String baseUrl) { }
    @Override public void setDefaultTimeout(int milliseconds) { }
    @Override public String getBaseUrl() { return null; }
    @Override public void setHeader(String headerName, String headerValue) { }
}
