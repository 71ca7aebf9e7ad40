/*
 * Signals that an EventBus's serializable sticky state changed; only its package creates one.
 */
package com.wellavan.eventbus;

public class MutatedBusEvent {

    private final EventBus eventBus;

    MutatedBusEvent(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
