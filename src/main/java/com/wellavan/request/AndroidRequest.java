/*
 * Runs a JSON request through a Volley queue and reports the outcome to one RequestListener. send
 * registers the request with the idling counter under a key built from the class name and hash
 * code, calls requestStarted, and queues the inner VolleyRequest. Volley then calls onResponse or
 * onErrorResponse, which skip a cancelled request, forward the result and remove the counter
 * entry. The inner VolleyRequest holds the header map, the body and the response headers, and its
 * timeout comes from the outer timeout field.
 */
package com.wellavan.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.LoggingService;
import com.wellavan.utils.GlobalIdlingCounter;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AndroidRequest extends JSONRequest implements Response.Listener<String>, Response.ErrorListener {

    public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private RequestListener listener;
    private final RequestQueue requestQueue;
    private VolleyRequest volleyRequest;
    /**
     * Timeout in seconds; the field is set before the constructor body runs, so the first
     * VolleyRequest gets 15 * 1000 = 15000 ms.
     */
    private int timeout = 15;
    private final LoggingService logger;
    private GlobalIdlingCounter globalIdlingCounter;

    public AndroidRequest(URL url, String method, Class type, HashMap<String, String> headers, RequestQueue requestQueue) {
        super(type);
        this.requestQueue = requestQueue;
        // Any method string other than POST, DELETE or PUT becomes GET.
        this.volleyRequest = new VolleyRequest(getVolleyMethod(method), url.toString(), this, this, headers);
        this.logger = Container.obtain(LoggingService.class);
        this.globalIdlingCounter = Container.obtain(GlobalIdlingCounter.class);
    }

    @Override
    public void setURL(String url) {
        logger.log("DEBUG", "AndroidRequest#setURL - setting url: " + url);
        // Builds a new VolleyRequest for the new URL with the previous method and headers; its
        // retry policy comes from the current timeout field.
        if (null != volleyRequest) {
            int prevMethod = volleyRequest.getMethod();
            Map<String, String> headers = null;
            try {
                headers = volleyRequest.getHeaders();
            } catch (AuthFailureError authFailureError) {
                logger.log("ERROR", "Authentication error");
                authFailureError.printStackTrace();
                logger.log("ERROR", "AndroidRequest#setURL - auth failure" + authFailureError.getMessage());
                logger.logException(authFailureError);
            }
            this.volleyRequest = new VolleyRequest(prevMethod, url, this, this, headers);
        }
    }

    @Override
    public void send() {
        if (null != globalIdlingCounter) {
            // The key must match the one used when decrementing, so it is always built from the
            // class name and this instance's hash code.
            globalIdlingCounter.increment(String.valueOf(getClass().getName() + hashCode()));
        }
        listener.requestStarted(this);
        requestQueue.add(volleyRequest);
    }

    @Override
    public void cancel() {
        volleyRequest.cancel();
        if (null != globalIdlingCounter) {
            globalIdlingCounter.decrement(String.valueOf(getClass().getName() + hashCode()));
        }
    }

    @Override
    public void setHeader(String name, String value) {
        volleyRequest.addHeader(name, value);
    }

    @Override
    public void setIfModifiedSince(long time) {
        // Formats the time in GMT as RFC 1123, e.g. 0 becomes "Thu, 01 Jan 1970 00:00:00 GMT".
        SimpleDateFormat format = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        volleyRequest.addHeader("If-Modified-Since", format.format(new Date(time)));
    }

    @Override
    protected void setJSONListener(RequestListener<String> listener) {
        this.listener = listener;
    }

    @Override
    protected void setJSONBody(String body) {
        volleyRequest.setBody(body);
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        if (this.volleyRequest != null) {
            // Converts seconds to milliseconds and allows no retries, e.g. 30 gives one attempt
            // with a 30000 ms timeout.
            this.volleyRequest.setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, 0, 0));
        }
    }

    @Override
    public String getResponseHeader(String name) {
        return volleyRequest.getResponseHeader(name);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Callbacks for a cancelled request are dropped here, because cancellation was already
        // reported from VolleyRequest.cancel.
        if (!volleyRequest.isCanceled()) {
            LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);
            try {
                JSONObject error;
                logger.log("ERROR", "AndroidRequest#onErrorResponse - error for URL " + volleyRequest.getUrl());
                if (volleyError.networkResponse != null) {
                    logger.log("ERROR", "AndroidRequest#onErrorResponse - got an error: " + new String(volleyError.networkResponse.data));
                    // A 401 publishes a SignOutEvent, and requestFailed is still called.
                    if (volleyError.networkResponse.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        EventBus eventBus = Container.obtain(EventBus.class);
                        eventBus.publish(new SignOutEvent());
                    }
                    // The error body must be JSON; if it is not, the constructor throws and the
                    // catch block reports a connection problem with the response status.
                    error = new JSONObject(new String(volleyError.networkResponse.data));
                    listener.requestFailed(new RequestException(error, volleyError.networkResponse.statusCode), false, this);
                } else {
                    logger.log("ERROR", "AndroidRequest#onErrorResponse - got an error no response data: " + volleyError.getMessage());
                    logger.logException(volleyError);
                    // With no network response the failure is reported with the localised
                    // no-internet message.
                    listener.requestFailed(new RequestException(localisationProvider.localise("no_internet_error_message"), volleyError), false, this);
                }
            } catch (Exception e) {
                Log.e("ERROR", "An error occurred making a request", e);
                logger.logException(e);
                // Status code 0 is used when there was no network response.
                listener.requestFailed(new RequestException(localisationProvider.localise("connection_problem_error_message"), volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 0, e), false, this);
            }
        }
        // Runs whether or not the request was cancelled, removing this request's entry from the
        // idling counter.
        if (null != globalIdlingCounter) {
            globalIdlingCounter.decrement(String.valueOf(getClass().getName() + hashCode()));
        }
    }

    @Override
    public void onResponse(String response) {
        if (!volleyRequest.isCanceled()) {
            logger.log("DEBUG", "AndroidRequest#onResponse - url is : " + volleyRequest.getUrl());
            logger.log("DEBUG", "AndroidRequest#onResponse - response received: " + response);
            listener.requestCompleted(response.toString(), this);
        }
        if (null != globalIdlingCounter) {
            globalIdlingCounter.decrement(String.valueOf(getClass().getName() + hashCode()));
        }
    }

    private int getVolleyMethod(String method) {
        // Comparison is case-sensitive, so "post" is sent as GET.
        if (method.equals("POST"))
            return com.android.volley.Request.Method.POST;
        else if(method.equals("DELETE"))
            return com.android.volley.Request.Method.DELETE;
        else if (method.equals("PUT"))
            return com.android.volley.Request.Method.PUT;
        else
            return com.android.volley.Request.Method.GET;

    }

    /**
     * Adds to Volley's StringRequest a header map that can be changed, a string body and the
     * response headers kept after parsing.
     */
    private final class VolleyRequest extends StringRequest {
        private final Map<String, String> headers;
        private String body;
        private Map<String, String> responseHeaders;

        public VolleyRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
            super(method, url, listener, errorListener);
            this.headers = headers;
            // Turns off Volley's response cache, so each request reaches the network.
            setShouldCache(false);
            setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, 0, 0));
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Kept so getResponseHeader can read values such as Date after the response.
            responseHeaders = response.headers;
            String result = "";
            if (response.data != null) {
                try {
                    // Decodes with the charset named in the response headers, or Volley's default
                    // when none is given; an unknown charset falls back to the platform default.
                    result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    result = new String(response.data);
                } catch (NullPointerException e) {
                    result = "";
                }
            }
            
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancellation is reported through requestFailed with a null exception and cancelled
            // set to true.
            AndroidRequest.this.listener.requestFailed(null, true, AndroidRequest.this);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        public String getResponseHeader(String name) {
            // Only valid after parseNetworkResponse has stored the headers.
            return responseHeaders.get(name);
        }

        public void setBody(String body) {
            this.body = body;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return body != null ? body.getBytes() : null;
        }

        @Override
        public String getBodyContentType() {
            return null;
        }

        public void addHeader(String name, String value) {
            // Changes the map passed in at construction; the factory gives each request its own
            // copy, so its default headers stay the same.
            headers.put(name, value);
        }
    }
}
