/*
 * Adapts a transport that delivers raw response strings into a Request that hands its listener
 * typed results. setListener wraps the caller's listener in a String listener, which it passes to
 * the subclass through setJSONListener. On completion the string is parsed, converted against
 * responseType and forwarded, and any conversion error becomes a failure. setBody turns the
 * supplied object into JSON text, sets the JSON content type and passes the text to setJSONBody.
 * Subclasses supply the transport through setJSONListener, setJSONBody and the remaining Request
 * methods.
 */
package com.wellavan.request;

import com.wellavan.ioc.Container;
import com.wellavan.service.LoggingService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JSONRequest implements Request {

    private final static int DEFAULT_TIMEOUT_SECONDS = 15;

    private final Class responseType;

    /**
     * Calls the overridable setTimeout while the subclass is still being constructed, so subclass
     * fields are not yet assigned when it runs.
     */
    protected JSONRequest(Class responseType) {
        this.responseType = responseType;
        setTimeout(DEFAULT_TIMEOUT_SECONDS);
    }

    @Override
    public <T> void setListener(final RequestListener<T> listener) {
        setJSONListener(new RequestListener<String>() {
            @Override
            public void requestStarted(Request request) {
                // The wrapper always reports this request itself, whatever request the transport
                // passed, which may be null.
                listener.requestStarted(JSONRequest.this);
            }

            // Converts a parsed JSON value recursively. A JSON object becomes a new instance of a
            // Map responseType, which needs a no-argument constructor, with each key copied
            // unconverted; for any other responseType it becomes the result of responseType's
            // static fromJSON(JSONObject). An array becomes a list of converted elements. When
            // type is DateTime, the value is parsed from its string form. Any other value must
            // already be an instance of type, or an IOException is raised. For example, a
            // two-element array of objects becomes a List of two fromJSON results.
            private Object deserialize(Object object, Class type) throws Exception {
                if (object instanceof JSONObject) {
                    if (Map.class.isAssignableFrom(responseType)) {
                        JSONObject jsonObject = (JSONObject) object;
                        Map result = (Map) responseType.newInstance();
                        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
                            String key = iterator.next();
                            result.put(key, jsonObject.get(key));
                        }

                        object = result;
                    }
                    else {
                        Method method = responseType.getDeclaredMethod("fromJSON", JSONObject.class);
                        object = method.invoke(responseType, object);
                    }
                }
                else if (object instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) object;
                    List<Object> list = new ArrayList<Object>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(deserialize(jsonArray.get(i), type));
                    }

                    object = list;
                }
                else if (type == DateTime.class) {
                        object = new DateTime(object.toString());
                }
                else if (!type.isInstance(object)) {
                    throw new IOException("Server sent unexpected payload: " + object);
                }
                return object;
            }

            @Override
            public void requestCompleted(String response, Request request) {
                try {
                    // An empty body yields a null result instead of a parse error.
                    Object result = response.isEmpty() ? null : deserialize(new JSONTokener(response).nextValue(), responseType);
                    listener.requestCompleted((T) result, JSONRequest.this);
                }
                catch (Exception e) {
                    LoggingService logger = Container.obtain(LoggingService.class);
                    logger.logException(e);
                    logger.log("error", "JSONRequest Exception for response: " + response);
                    // Status 200 is reported because the transport delivered a body and only its
                    // conversion failed; no retry is signalled.
                    listener.requestFailed(new RequestException(e, 200), false, JSONRequest.this);
                }
            }

            @Override
            public void requestFailed(RequestException exception, boolean willRetry, Request request) {
                listener.requestFailed(exception, willRetry, JSONRequest.this);
            }
        });
    }


    protected abstract void setJSONListener(RequestListener<String> listener);

    protected abstract void setJSONBody(String body);

    @Override
    public void setBody(Object body) {
        // The header is set before the body type is checked, so it stays set even when the body is
        // rejected.
        setHeader("Content-Type", "application/json");
        try {
            if (body instanceof JSONObject) {
                setJSONBody(body.toString());
            }
            else if (body instanceof JSONSerializable) {
                setJSONBody(((JSONSerializable) body).toJSONObject().toString());
            }
            else if (body instanceof Map) {
                setJSONBody(new JSONObject((Map) body).toString());
            }
            else if (body instanceof List) {
                JSONArray array = new JSONArray();
                // Each list element is cast to JSONSerializable, so the elements of a list body
                // must implement it.
                for (JSONSerializable object : (List<JSONSerializable>) body) {
                    array.put(object.toJSONObject());
                }
                setJSONBody(array.toString());
            }
            else {
                // A null body also ends here, since instanceof is false for null.
                throw new IllegalArgumentException("Unsupported body type (must implement JSONSerializable): " + body);
            }
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getTimeout() {
        return DEFAULT_TIMEOUT_SECONDS;
    }
}
