package com.elrelia.common.notification;

import android.content.Context;
import android.widget.Toast;

import com.elrelia.BuildConfig;

public final class AppToast {

    private AppToast() {}

    /**
     * Shown in debug builds only; a null context shows nothing.
     */
    public static void showDebug(Context context, String message) {
        if (BuildConfig.DEBUG && context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
