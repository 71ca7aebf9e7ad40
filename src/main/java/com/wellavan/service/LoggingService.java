package com.wellavan.service;

/**
 * Logs messages and exceptions, and tags them with the current user.
 */
public interface LoggingService {

    void logException(Throwable exception);

    void log(String tag, String message);

    void setUserIdentifier(String userId);

    void setUserName(String username);
}
