// Stand-in for the Facebook SDK's FacebookSdk: keeps the app id, opens no connection.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static String applicationId;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }
}
