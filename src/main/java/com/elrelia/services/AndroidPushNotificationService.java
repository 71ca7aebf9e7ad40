/*
 * Writes string values onto the current Parse installation and saves it in the background;
 * setAlias is setValue with the key "alias".
 */
package com.elrelia.services;

import com.wellavan.ioc.Inject;
import com.wellavan.service.PushNotificationService;
import com.parse.ParseInstallation;

public class AndroidPushNotificationService implements PushNotificationService {

    @Inject
    public AndroidPushNotificationService() {
    }

    @Override
    public void setAlias(final String alias) {
        setValue("alias", alias);
    }

    @Override
    public void setValue(final String key, final String value) {
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        // A null or empty value removes the key instead of storing an empty string; in both cases
        // a background save is queued.
        if (value == null || value.isEmpty()) {
            installation.remove(key);
        } else {
            installation.put(key, value);
        }
        installation.saveInBackground();
    }
}
