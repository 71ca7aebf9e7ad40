package com.wellavan.service;

import com.wellavan.eventbus.Unsubscribe;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple logging service implementation which routes all logged exceptions and messages to the console.
 */
@Unsubscribe
public class ConsoleLoggingService implements LoggingService {

    private final static Logger log = Logger.getLogger(ConsoleLoggingService.class.getName());

    @Override
    public void logException(Throwable exception) {
        log.log(Level.WARNING, exception.getMessage(), exception);
    }

    @Override
    public void log(String tag, String message) {
        // The tag is ignored. Only the message is written, at INFO level.
        log.log(Level.INFO, message);
    }

    /**
     * User identity is discarded, so console output never carries user details.
     */
    @Override
    public void setUserIdentifier(String userId) {

    }

    @Override
    public void setUserName(String username) {

    }
}
