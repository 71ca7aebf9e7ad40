package com.wellavan.service;

/**
 * Runs work later on the main run loop.
 */
public interface RunLoopScheduler {

    void scheduleDeferred(long delayMillis, Runnable runnable);

    void cancelDeferred(Runnable runnable);
}
