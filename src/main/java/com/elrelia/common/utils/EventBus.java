package com.elrelia.common.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide bus for UI events. Posted events reach only the observers subscribed at the time.
 */
public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    private final Subject<Object> events = PublishSubject.create();

    private EventBus() {}

    public static EventBus get() {
        return INSTANCE;
    }

    public void postEvent(Object event) {
        events.onNext(event);
    }

    public <T> Observable<T> observe(Class<T> type) {
        return events.ofType(type);
    }
}
