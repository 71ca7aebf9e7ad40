/*
 * Declares two push setters, one for an alias and one for key/value pairs.
 */
package com.wellavan.service;

public interface PushNotificationService {

    void setAlias(String alias);

    void setValue(String key, String value);
}
