/*
 * Creates URLConnectionRequests by prefixing each path with a fixed base URL. Each request gets
 * the default timeout, 60 seconds unless changed, and the headers registered so far.
 */
package com.wellavan.request;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class URLConnectionRequestFactory implements RequestFactory {
    private final String baseURL;
    private final Map<String, String> headers = new HashMap<String, String>();
    private int defaultTimeout = 60;

    public URLConnectionRequestFactory(String baseURL) {
        this.baseURL = baseURL;
    }

    @Override
    public Request createRequest(String path, String method, Class<?> responseType) {
        try {
            // Base and path are joined with no separator, so the path must supply its own leading
            // slash.
            Request request = new URLConnectionRequest(baseURL + path, method, responseType);
            request.setTimeout(defaultTimeout);
            // Headers are copied when a request is created, so later setHeader calls affect only
            // requests created afterwards.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
            return request;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e2) {
            throw new IllegalStateException(e2);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        // A null value unregisters the header.
        if (value == null) {
            headers.remove(name);
        }
        else {
            headers.put(name, value);
        }
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
    }

    @Override
    public String createUrl(String s) {
        return baseURL + s;
    }

    @Override
    public void setDefaultTimeout(int seconds) {
        defaultTimeout = seconds;
    }
}
