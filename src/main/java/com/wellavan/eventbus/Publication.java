/*
 * Pairs a stored sticky event with the subscriber classes that already received it; addSubscriber
 * returns false for a class already present, which EventBus uses to deliver once per class.
 */
package com.wellavan.eventbus;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

class Publication implements Serializable {

    private final Sticky event;
    private final Set<Class> subscribers;

    public Publication(Sticky event) {
        this.event = event;
        this.subscribers = new HashSet<>();
    }

    public Sticky getEvent() {
        return event;
    }

    public boolean addSubscriber(Class clazz) {
        return subscribers.add(clazz);
    }

    public boolean containsSubscriber(Class clazz) {
        return subscribers.contains(clazz);
    }

}
