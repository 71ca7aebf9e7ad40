package com.wellavan.services;

import android.util.Log;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.service.LoggingService;

/**
 * Writes to the Android log. The caller's tag ("DEBUG", "WARNING", "ERROR", "FATAL") picks the
 * log priority; messages carry one fixed log tag.
 */
@Unsubscribe
public class AndroidLoggingService implements LoggingService {

    private final static String LOG_TAG = "Wellavan";

    @Inject
    public AndroidLoggingService() {
    }

    @Override
    public void logException(Throwable exception) {
        Log.e(LOG_TAG, String.valueOf(exception.getMessage()), exception);
    }

    @Override
    public void log(String tag, String message) {
        Log.println(priorityOf(tag), LOG_TAG, String.valueOf(message));
    }

    /**
     * User identity is not written to the device log.
     */
    @Override
    public void setUserIdentifier(String userId) {

    }

    @Override
    public void setUserName(String username) {

    }

    private static int priorityOf(String tag) {
        if ("DEBUG".equalsIgnoreCase(tag)) {
            return Log.DEBUG;
        }
        if ("WARNING".equalsIgnoreCase(tag)) {
            return Log.WARN;
        }
        if ("ERROR".equalsIgnoreCase(tag) || "FATAL".equalsIgnoreCase(tag)) {
            return Log.ERROR;
        }
        return Log.INFO;
    }
}
