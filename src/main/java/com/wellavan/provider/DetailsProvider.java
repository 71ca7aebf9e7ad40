/*
 * Keeps an object's details in step with the server: a local edit is stored at once, marked dirty
 * and pushed, and while dirty the inherited fetch is suppressed so a refresh cannot overwrite it.
 * Each commit cancels the previous sync and any pending retry. Failures other than cancellations
 * and 4XX errors keep the edit dirty, publish a SyncFailedEvent offering a manual retry and
 * schedule a timed one; success clears the flag and adopts the server's copy.
 */
package com.wellavan.provider;

import com.wellavan.event.SyncFailedEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * The base class for providers fetching and syncing details of an object
 */
@Unsubscribe
public abstract class DetailsProvider<T> extends ObjectProvider<T> {

    /**
     * Cancelled at the start of every commit, so an older timed retry does not fire after a newer
     * commit.
     */
    final Refresher retryClosure = new Refresher();
    int syncFailCount;
    Request syncRequest;
    /**
     * Sync requests come from the container's RequestFactory, not from the one passed to the
     * constructor.
     */
    private final RequestFactory factory = Container.obtain(RequestFactory.class);
    private boolean dirty;

    protected DetailsProvider(String uri, Class<?> contentType, long maxAge, boolean lazyRefreshing, T defaultValue, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, EventBus eventBus, RequestFactory requestFactory) {
        super(uri, contentType, maxAge, lazyRefreshing, defaultValue, persistentStorage, runLoopScheduler, eventBus, requestFactory);
        // dirty has no initializer, so a value set while the superclass constructor ran survives
        // to this check, and dirty content is then pushed without a listener.
        if (isContentDirty()) {
            commitContent(peekContent(), null);
        }
    }

    public boolean isContentDirty() {
        return dirty;
    }

    protected void setContentDirty(boolean dirty) {
        this.dirty = dirty;
        // Clearing the flag cancels a sync still in flight; the response handlers null syncRequest
        // first, so the request that just finished is not cancelled.
        if (!dirty && syncRequest != null) {
            syncRequest.cancel();
        }
    }

    @Override
    void sendRequest() {
        if (isContentDirty()) {
            return;
        }
        super.sendRequest();
    }

    @Override
    public void setContent(T content) {
        syncContent(content, true, null);
    }

    public void syncContent(T content, final boolean changedLocally, final RequestListener<T> listener) {
        // Content is stored before any sync; with changedLocally false, as when adopting a server
        // response, it is only stored and no request is sent.
        super.setContent(content);
        if (changedLocally && isRequestable()) {
            setContentDirty(true);
            // peekContent skips the staleness check in getContent; the wrapper only forwards
            // events to the optional listener.
            commitContent(peekContent(), new RequestListener<T>() {

                @Override
                public void requestStarted(Request request) {
                    if (listener != null) {
                        listener.requestStarted(request);
                    }
                }

                @Override
                public void requestCompleted(T object, Request request) {
                    if (listener != null) {
                        listener.requestCompleted(object, request);
                    }
                }

                @Override
                public void requestFailed(RequestException exception, boolean cancelled, Request request) {
                    if (listener != null) {
                        listener.requestFailed(exception, cancelled, request);
                    }
                }
            });
        }
    }

    @Override
    public void commitContent(T content, final RequestListener<T> listener) {
        scheduler.cancelDeferred(retryClosure);
        if (syncRequest != null) {
            syncRequest.cancel();
        }
        // syncContent commits only when isRequestable() holds, so its pushes always use PUT; POST
        // comes from the constructor or retry paths.
        syncRequest = factory.<T>createRequest(uri, isRequestable() ? "PUT" : "POST", getContentType());
        syncRequest.setBody(content);
        syncRequest.setListener(new RequestListener<T>() {

            @Override
            public void requestStarted(Request request) {
                if (listener != null) {
                    listener.requestStarted(request);
                }
            }

            @Override
            public void requestCompleted(T object, Request request) {
                syncRequest = null;
                syncFailCount = 0;
                setContentDirty(false);
                if (object != null) {
                    syncContent(object, false, null);
                }
                // Cancels any fetch started meanwhile and, through ObjectProvider, reschedules the
                // refresher.
                cancelRequest();
                if (listener != null) {
                    listener.requestCompleted(object, request);
                }
            }

            @Override
            public void requestFailed(RequestException exception, boolean cancelled, Request request) {
                syncRequest = null;
                // A cancellation keeps the flag as it was, a non-client error such as a 500 keeps
                // it, and a 404 clears it, so the edit stays in content but is no longer retried.
                setContentDirty(isContentDirty() && (cancelled || !exception.isClientError())); // don't retry on 4XX client errors
                if (!cancelled && isContentDirty()) {
                    syncFailCount++;
                    eventBus.publish(new SyncFailedEvent(resolver -> {
                        commitContent(peekContent(), listener);
                        return true;
                    }, syncFailCount));
                    // Delay grows by 5,000 ms per failure and caps from the twelfth on: 5,000,
                    // 10,000, up to 60,000 ms; the timed retry carries no listener, while the
                    // event's callback reuses the original one.
                    scheduler.scheduleDeferred(Math.min(syncFailCount, 12) * 5000, retryClosure);
                }
                if (listener != null) {
                    listener.requestFailed(exception, cancelled, request);
                }
            }
        });
        syncRequest.send();
    }

    private class Refresher implements Runnable {

        /**
         * Holds the provider weakly; run commits the peeked content only while this reference is
         * uncleared.
         */
        private Reference outer;

        Refresher() {
            outer = new WeakReference(DetailsProvider.this);
        }

        @Override
        public void run() {
            Provider provider = (Provider) outer.get();
            if (provider != null) {
                commitContent(peekContent(), null);
            }
        }
    }
}
