package com.wellavan.utils;

/**
 * Named busy counters for UI-test idling. Production builds provide a no-op instance.
 */
public interface GlobalIdlingCounter {

    void increment(String counterName);

    void decrement(String counterName);

    void clear(String counterName);
}
