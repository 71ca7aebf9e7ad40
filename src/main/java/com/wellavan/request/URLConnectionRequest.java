/*
 * Implements JSONRequest over a single HttpURLConnection and performs the request synchronously on
 * the calling thread. Configuration calls write straight onto the connection, and setBody streams
 * the body at once. run connects, reads the response as a string and reports it to the listener
 * installed through JSONRequest.setListener, so that listener must be set before send. Errors
 * become RequestExceptions that carry the status and any JSON error body.
 */
package com.wellavan.request;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class URLConnectionRequest extends JSONRequest implements Runnable {
    private HttpURLConnection connection;

    private RequestListener<String> listener;
    private int timeout = 15;

    @VisibleForTesting
    URLConnectionRequest(HttpURLConnection connection, String method, Class responseType) throws IOException {
        super(responseType);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout * 1000);
        connection.setReadTimeout(timeout * 1000);

        this.connection = connection;
    }

    public URLConnectionRequest(String url, String method, Class responseType) throws IOException {
        this((HttpURLConnection) new URL(url).openConnection(), method, responseType);
    }

    @Override
    public void setURL(String url) {
        try {
            // An HttpURLConnection cannot change its URL, so a new connection is opened and the
            // method, timeouts, If-Modified-Since value and every header value are copied across.
            // Reading the old request properties throws once that connection has connected, so
            // this call must come before setBody.
            HttpURLConnection newConnection = (HttpURLConnection) new URL(url).openConnection();
            newConnection.setRequestMethod(connection.getRequestMethod());
            newConnection.setConnectTimeout(connection.getConnectTimeout());
            newConnection.setReadTimeout(connection.getReadTimeout());
            newConnection.setIfModifiedSince(connection.getIfModifiedSince());

            for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
                for (String value : entry.getValue()) {
                    newConnection.addRequestProperty(entry.getKey(), value);
                }
            }

            connection = newConnection;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setIfModifiedSince(long timeInMillis) {
        connection.setIfModifiedSince(timeInMillis);
    }

    @Override
    protected void setJSONListener(RequestListener<String> listener) {
        this.listener = listener;
    }

    @Override
    public void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    @Override
    protected void setJSONBody(String body) {
        try {
            connection.setDoOutput(true);
            // The byte count, not the character count, fixes the streaming length; for "{}" it is
            // 2. The bytes use the platform default charset.
            byte[] bytes = body.getBytes();
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            output.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void run() {
        try {
            // Passes null; the JSONRequest wrapper substitutes the request itself.
            listener.requestStarted(null);
            connection.connect();
            String response = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
            connection.disconnect();
            listener.requestCompleted(response, null);
        } catch (IOException e2) {
            // getInputStream throws for error statuses, so a 4xx or 5xx reply lands here;
            // responseCode stays 0 if the status itself cannot be read.
            int responseCode = 0;
            try {
                responseCode = connection.getResponseCode();
                InputStream errorStream = connection.getErrorStream();
                String errorResponse = errorStream == null ? "" : CharStreams.toString(new InputStreamReader(errorStream));
                connection.disconnect();
                // An empty error body gives a message such as "503 response received". A non-empty
                // one must be JSON with an "error" key; otherwise the inner catch reports the
                // parse failure with the same status.
                listener.requestFailed(errorResponse.isEmpty() ?
                        new RequestException(responseCode + " response received", responseCode, e2) :
                        new RequestException(new JSONObject(errorResponse), responseCode, e2)
                    , false, this);
            } catch (Exception e) {
                listener.requestFailed(new RequestException(e, responseCode), false, this);
            }
        }
    }

    @Override
    public void send() {
        run();
    }

    @Override
    public void setTimeout(int seconds) {
        this.timeout = seconds;
        // The connection is null while JSONRequest's constructor calls this, because it is
        // assigned only afterwards.
        if (connection != null) {
            connection.setConnectTimeout(seconds * 1000);
            connection.setReadTimeout(seconds * 1000);
        }
    }

    @Override
    public String getResponseHeader(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public void cancel() {
    }
}
