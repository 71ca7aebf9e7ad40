/*
 * Failed-sync event carrying the failure count and a retry action: retrySync passes the given
 * listener to the supplied predicate and ignores the predicate's boolean result.
 */
package com.wellavan.event;

import com.google.common.base.Predicate;
import com.wellavan.request.RequestListener;

public class SyncFailedEvent {
    private final Predicate<RequestListener<?>> consumer;
    private final int failCount;

    public SyncFailedEvent(Predicate<RequestListener<?>> consumer, int failCount) {
        this.consumer = consumer;
        this.failCount = failCount;
    }

    public void retrySync(RequestListener<?> listener) {
        consumer.apply(listener);
    }

    public int getFailCount() {
        return failCount;
    }
}
