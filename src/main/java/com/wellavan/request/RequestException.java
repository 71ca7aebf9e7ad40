/*
 * Carries the failure of a request together with its HTTP status and, when the server sent a JSON
 * error body, that body. Constructors that take a JSONObject use its "error" string as the
 * message. The typed accessors then read properties from the stored body and return null or false
 * when there is none.
 */
package com.wellavan.request;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestException extends Exception {
    private final JSONObject object;
    private final int responseCode;

    public RequestException(Throwable cause, int responseCode) {
        super(cause);
        this.object = null;
        this.responseCode = responseCode;
    }

    public RequestException(String message, int responseCode) {
        super(message);
        this.object = null;
        this.responseCode = responseCode;
    }

    public RequestException(String message, Throwable cause) {
        this(message, 0, cause);
    }

    public RequestException(String message, int responseCode, Throwable cause) {
        super(message, cause);
        this.object = null;
        this.responseCode = responseCode;
    }

    /**
     * getString throws JSONException when the body has no "error" key, so construction fails
     * rather than leaving a null message.
     */
    public RequestException(JSONObject object, int responseCode) throws JSONException {
        super(object.getString("error"));
        this.object = object;
        this.responseCode = responseCode;
    }

    public RequestException(JSONObject object, int responseCode, Throwable cause) throws JSONException {
        super(object.getString("error"), cause);
        this.object = object;
        this.responseCode = responseCode;
    }

    public JSONObject getObject() {
        return object;
    }

    public boolean isClientError() {
        // True only for 400 through 499; for example, 404 gives true, while 500 and the 0 used
        // when no status was read give false.
        return responseCode >= 400 && responseCode < 500;
    }

    public boolean getBoolValue(String property) {
        return object != null && object.optBoolean(property);
    }

    /**
     * Calls the target type's static fromJSON(JSONObject) reflectively; a missing method, an
     * argument that is not a JSONObject and an exception thrown inside fromJSON all surface as
     * IllegalArgumentException.
     */
    private <T> T deserialize(Object object, Class<T> type) {
        try {
            Method method = type.getDeclaredMethod("fromJSON", JSONObject.class);
            return (T) method.invoke(type, object);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <T> T getObjectValue(String property, Class<T> type) {
        try {
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // returns null.
            return object == null || object.isNull(property) ? null : deserialize(object.getJSONObject(property), type);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> List<T> getListValue(String property, Class<T> type) {
        try {
            if (object == null || object.isNull(property)) {
                return null;
            }
            else {
                JSONArray array = object.getJSONArray(property);
                List<T> list = new ArrayList<T>(array.length());
                for  (int i = 0; i < array.length(); i++) {
                    list.add((T) deserialize(array.get(i), type));
                }
                return list;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
