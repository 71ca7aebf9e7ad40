/*
 * Base for providers holding one cached object: it decides when content is stale, fetches again on
 * stale reads, keeps a timed refresh for non-lazy providers and backs off after failed requests.
 * Staleness compares the clock with the inherited lastModified plus maxAge, and a failure shifts
 * lastModified so the next attempt waits for the request's timeout. Content is stored with Java
 * serialization and type-checked on load; subclasses may replace the format and, for syncing,
 * commitContent.
 */
package com.wellavan.provider;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.joda.time.DateTimeUtils;

/**
 * The base class for all object content fetching providers
 */
@Unsubscribe
public abstract class ObjectProvider<T> extends Provider<T> {

    /**
     * Ages are milliseconds: 3,600,000 per hour, 60,000 per minute, 86,400,000 per day.
     */
    public static final long MAX_AGE_HOUR = 60L * 60L * 1000L;
    public static final long MAX_AGE_MINUTE = 60L * 1000L;
    public static final long MAX_AGE_DAY = MAX_AGE_HOUR * 24L;
    private final ObjectProvider<T>.Refresher refresher = new Refresher();
    private final boolean lazyRefreshing;
    private final long maxAge;

    protected ObjectProvider(String uri, Class<?> contentType, long maxAge, boolean lazyRefreshing, T defaultValue, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, EventBus eventBus, RequestFactory requestFactory) {
        super(uri, contentType, defaultValue, persistentStorage, runLoopScheduler, eventBus, requestFactory);
        // Enforce a max age of 30s in non-production builds
        this.maxAge = Container.<AppConfigurationService>obtain(AppConfigurationService.class).isProduction() ? maxAge : 30000L;
        this.lazyRefreshing = lazyRefreshing;
        // scheduleRefresher does nothing for lazy providers, which refresh through stale reads in
        // getContent instead.
        scheduleRefresher();
    }

    @Override
    public void addListener(ProviderListener<T> listener) {
        super.addListener(listener);
        scheduleRefresher();
    }

    @Override
    public T getContent() {
        // Example: with maxAge 3,600,000 and lastModified 10,000,000, reads after time 13,600,000
        // call sendRequest; peekContent skips this check.
        if (DateTimeUtils.currentTimeMillis() > getLastModified() + maxAge) {
            sendRequest();
        }
        return super.getContent();
    }

    protected T peekContent() {
        return super.getContent();
    }

    @Override
    void cancelRequest() {
        super.cancelRequest();
        /* reschedule the refresher after cancelling */
        scheduleRefresher();
    }

    private void scheduleRefresher() {
        if (!lazyRefreshing) {
            // Cancelling before scheduling stops repeated calls from stacking timers. Example:
            // maxAge 60,000 and content modified 20,000 ms ago gives 40,000 ms; expired content
            // gets the 5,000 ms floor.
            scheduler.cancelDeferred(refresher);
            scheduler.scheduleDeferred(Math.max(5000L, maxAge - (DateTimeUtils.currentTimeMillis() - getLastModified())), refresher);
        }
    }

    protected boolean shouldRefresh() {
        // The timer reloads only while listeners exist; addListener reschedules it, so a timer
        // that fired with none resumes once one is added.
        return hasListeners();
    }

    @Override
    protected void requestCompleted(T object, Request request) {
        super.requestCompleted(object, request);
        scheduleRefresher();
    }

    @Override
    protected void requestFailed(RequestException exception, boolean cancelled, Request request) {
        super.requestFailed(exception, cancelled, request);
        /* back off for the timeout duration of the request */
        lastModified = DateTimeUtils.currentTimeMillis() + request.getTimeout() * 1000 - maxAge;
        scheduleRefresher();
    }

    @Override
    T deserialize(InputStream inputStream) throws IOException {
        Object o = readObject(inputStream);
        if (!getContentType().isInstance(o)) {
            throw new IOException("Unexpected type in stream");
        }
        return (T) o;
    }

    static Object readObject(InputStream inputStream) throws IOException {
        try {
            // Closing the ObjectInputStream also closes the caller's stream; after a failed read a
            // close failure is swallowed so the read error propagates, and ClassNotFoundException
            // becomes an IOException.
            ObjectInputStream stream = new ObjectInputStream(inputStream);
            Throwable primaryFailure = null;
            Object object;
            try {
                object = stream.readObject();
            } catch (Throwable thrown) {
                primaryFailure = thrown;
                throw thrown;
            } finally {
                if (primaryFailure != null) {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                        // keep the original exception
                    }
                } else {
                    stream.close();
                }
            }
            return object;
        }
        catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public void commitContent(T content, RequestListener<T> requestListener) {
        // Plain object providers cannot push content; DetailsProvider overrides this to send it.
        throw new UnsupportedOperationException();
    }

    @Override
    void serialize(T object, OutputStream outputStream) throws IOException {
            // Mirrors readObject: the caller's stream is closed too, and a close failure never
            // hides a write failure.
            ObjectOutputStream stream = new ObjectOutputStream(outputStream);
            Throwable primaryFailure = null;
            try {
                stream.writeObject(object);
            }
            catch (Throwable thrown) {
                primaryFailure = thrown;
                throw thrown;
            } finally {
                if (primaryFailure != null) {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                        // keep the original exception
                    }
                } else {
                    stream.close();
                }
            }
    }

    private class Refresher implements Runnable {

        @Override
        public void run() {
            if (shouldRefresh()) {
                reload(false);
            }
        }

    }
}
