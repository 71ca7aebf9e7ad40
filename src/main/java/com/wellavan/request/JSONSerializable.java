/*
 * Lets an object supply its own JSONObject form, which JSONRequest.setBody sends.
 */
package com.wellavan.request;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONSerializable {
	JSONObject toJSONObject() throws JSONException;
}
