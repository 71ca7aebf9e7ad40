/*
 * Marker for events the EventBus stores and replays to later subscribers.
 */
package com.wellavan.eventbus;

public interface Sticky {
}
