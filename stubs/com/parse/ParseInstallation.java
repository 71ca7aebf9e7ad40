// Stand-in for the Parse SDK's ParseInstallation: keeps its values in memory; saving sends nothing.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {

    private static final ParseInstallation CURRENT = new ParseInstallation();

    private final Map<String, Object> values = new HashMap<>();

    private ParseInstallation() {
    }

    public static ParseInstallation getCurrentInstallation() {
        return CURRENT;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    public synchronized String getDeviceToken() {
        return (String) values.get("deviceToken");
    }

    public void setDeviceToken(String deviceToken) {
        put("deviceToken", deviceToken);
    }

    public void setPushType(String pushType) {
        put("pushType", pushType);
    }

    public void saveInBackground() {
    }

    /**
     * Calls back at once with no error, on the calling thread, whereas Parse first saves to its
     * server.
     */
    public void saveInBackground(SaveCallback callback) {
        callback.done(null);
    }
}
