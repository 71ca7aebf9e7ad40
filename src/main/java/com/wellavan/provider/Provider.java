/*
 * Keeps one piece of typed content in sync between local storage and a server, and tells
 * registered ProviderListeners when it loads or changes. On construction or URI change it
 * deserializes the first stored copy it finds, then sends a GET through the RequestFactory. The
 * inner Listener receives the request callbacks and also serves as the deferred task that writes
 * content and lastModified back to storage. lastModified is shared state: it gates automatic
 * requests in getContent, records when content changed, and after a failure holds a future time
 * that delays retries. A static clock offset, taken from server Date headers, shifts Joda's
 * current time for every provider.
 */
package com.wellavan.provider;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Unsubscribe
public abstract class Provider<T> implements Providerable<T> {
    /**
     * Parses HTTP Date headers; withOffsetParsed keeps the zone written in the header, and
     * Locale.US makes English day and month names parse on any device locale.
     */
    private final static DateTimeFormatter RFC2616 = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss zzz")
            .withOffsetParsed()
            .withLocale(Locale.US);

    /**
     * Smallest server-minus-local time difference seen so far, in milliseconds; Long.MAX_VALUE
     * means no response has set it yet.
     */
    private static long currentMillisOffset = Long.MAX_VALUE;

    private final PersistentStorage store;
    private final Provider<T>.Listener listener;
    /**
     * Used as a set: keys are the listeners, values are always TRUE, so adding the same listener
     * twice keeps one entry.
     */
    private final Map<ProviderListener<T>, Boolean> listeners;
    private final Class type;
    protected final RequestFactory requestFactory;
    protected final LoggingService loggingService;
    protected final RunLoopScheduler scheduler;
    protected final EventBus eventBus;

    protected String uri;
    private Request request;
    private String filename;
    private T content;
    private final T initialContent;
    /**
     * Millisecond time stamp: 0 for asset content, the stored file time for other cached copies,
     * the server Date after a response, or a future time after a failure.
     */
    long lastModified;

    protected Provider(final String uri, final Class<?> type, final T initialContent,
                       final PersistentStorage store, final RunLoopScheduler scheduler,
                       final EventBus eventBus,
                       final RequestFactory requestFactory) {
        this.uri = uri;
        // Turns the URI into a single file name, e.g. "/a b" becomes "%2Fa+b", so slashes never
        // make subdirectories.
        this.filename = URLEncoder.encode(uri);
        this.type = type;
        this.content = initialContent;
        this.initialContent = initialContent;
        this.requestFactory = requestFactory;
        this.store = store;
        this.loggingService = Container.obtain(LoggingService.class);
        this.scheduler = scheduler;
        this.listener = new Listener();

        this.eventBus = eventBus;
        this.listeners = new HashMap<>();
        // Looks for a stored copy in order: permanent storage, cache storage, asset directory,
        // then the asset stream; the first directory hit stops the search.
        if (!loadCacheIfExists(this.store.getPermanentStorageDirectory(), false)
                && !loadCacheIfExists(this.store.getCacheStorageDirectory(), false)
                && !loadCacheIfExists(this.store.getAssetStorageDirectory(), true)) {
            loadCacheIfExists(this.store.getAssetInputStream(this.filename), true);
        }
    }

    protected void setUri(String uri) {
        this.uri = uri;
        filename = URLEncoder.encode(uri);
        T previousContent = this.content;
        this.content = initialContent;
        // Same lookup order as the constructor, run against the new file name after content is
        // reset to the initial value, so content left here is either cached data or
        // initialContent.
        boolean cacheFound = (loadCacheIfExists(store.getPermanentStorageDirectory(), false)
                || loadCacheIfExists(store.getCacheStorageDirectory(), false)
                || loadCacheIfExists(store.getAssetStorageDirectory(), true)
                || loadCacheIfExists(store.getAssetInputStream(filename), true));

        T loadedContent = this.content;
        this.content = previousContent; //restore the previous content so listeners receive it as the old content
        this.resetContent(loadedContent); //notify listeners with new content
        this.reload(!cacheFound); //only reset last modified header date if no other cache found, otherwise always reload
    }

    protected String getUri() {
        return uri;
    }

    public void clearCache() {
        // Reloads only the bundled asset copy, skipping permanent and cache storage, then runs the
        // persist task at once so the asset content overwrites the stored file.
        if (!loadCacheIfExists(store.getAssetStorageDirectory(), true)) {
            loadCacheIfExists(store.getAssetInputStream(filename), true);
        }
        listener.run();
    }


    private boolean loadCacheIfExists(InputStream inputStream, boolean isAssetFile) {
        if (store.fileExists(filename) && inputStream != null) {
            try {
                content = deserialize(inputStream);
                // Asset copies get lastModified 0; other copies take the stored file's time.
                lastModified = isAssetFile ? 0 : store.lastModified(filename);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }

        closeStream(inputStream);
        return false;
    }

    private void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                loggingService.logException(e);
            }
        }
    }

    private boolean loadCacheIfExists(File dir, boolean isAssetFile) {
        if (store.fileExistsInDirectory(filename, dir)) {
            try {
                // The stream comes from the given directory; deserialize is left to the subclass,
                // and any failure is logged and treated as not found.
                content = deserialize(store.openFileInput(filename, dir));
                lastModified = isAssetFile ? 0 : store.lastModifiedInDirectory(filename, dir);
                return true;
            } catch (Exception e) {
                loggingService.logException(e);
                return false;
            }
        }

        return false;
    }

    public boolean isRequestable() {
        return requestFactory != null;
    }

    Class getContentType() {
        return type;
    }

    public void addListener(ProviderListener<T> listener) {
        if (listener != null) {
            listeners.put(listener, Boolean.TRUE);
        }
    }

    protected boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Iterates over all of the listeners (Note: it creates a new collection from the current listeners and does
     * not expect the caller to do it).
     *
     * @return iterator
     */
    protected Iterable<ProviderListener<T>> listeners() {
        return new HashSet<>(listeners.keySet());
    }

    protected long getLastModified() {
        return this.lastModified;
    }

    /**
     * Cancels any request in flight first, so at most one request exists, then sends a new one.
     */
    public void reload(boolean clearLastModified) {
        cancelRequest();
        if (clearLastModified) {
            lastModified = 0;
        }
        sendRequest();
    }

    public T getContent() {
        // Sends a request only while there is no content and the clock has passed lastModified;
        // after a failure lastModified is in the future, so repeated calls do not flood the
        // server.
        if (content == null && DateTimeUtils.currentTimeMillis() > lastModified) {
            sendRequest();
        }
        return content;
    }

    public void setContent(T content) {
        this.updateContent(content);
    }

    public void resetContent(T content) {
        this.updateContent(content);
    }

    protected void updateContent(T content) {
        this.cancelRequest();
        // If cancelling made the request call requestFailed, that pushed lastModified forward;
        // this assignment replaces it with the time of the change.
        this.lastModified = DateTimeUtils.currentTimeMillis();
        // Read through getContent before the assignment so listeners receive the previous value as
        // oldContent.
        T oldContent = this.getContent();
        this.content = content;
        for (ProviderListener<T> listener : listeners()) {
            listener.contentUpdated(oldContent, this);
        }
        //schedule a request to persist the provider state to storage. It is deferred for
        //1 second in case another request updates the state in the interim
        this.scheduler.cancelDeferred(this.listener);
        this.scheduler.scheduleDeferred(1000, this.listener);
    }

    public boolean isLoading() {
        return this.request != null;
    }

    void sendRequest() {
        // Does nothing while a request is pending or when there is no factory; isLoading reports
        // the pending request.
        if (this.request == null && requestFactory != null) {
            this.request = requestFactory.createRequest(uri, "GET", type);
            this.request.setListener(listener);
            if (this.content != null) {
                // Asks the server for changes only since the stored file's time; this header is
                // added only when content is already held.
                this.request.setIfModifiedSince(store.lastModifiedInDirectory(filename, getStorageDirectory(store)));
            }
            this.request.send();
        }
    }

    void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * Resets the current offset between local and request server time.
     */
    public static void resetCurrentMillisOffset() {
        // After this the next successful response sets the offset from its own Date header instead
        // of keeping the older minimum.
        currentMillisOffset = Long.MAX_VALUE;
    }

    /**
     * Directory used for If-Modified-Since and for persisting; subclasses may override it.
     */
    protected File getStorageDirectory(PersistentStorage store) {
        return store.getPermanentStorageDirectory();
    }

    abstract T deserialize(InputStream bufferedInputStream) throws IOException;

    abstract  void serialize(T content, OutputStream stream) throws IOException;

    protected void requestCompleted(T content, Request request) {
        // Uses the server's Date header as the new modification time, e.g. "Tue, 15 Nov 1994
        // 08:12:31 GMT".
        this.lastModified = DateTime.parse(this.request.getResponseHeader("Date"), RFC2616).getMillis();
        // Keeps the smallest difference seen: a server 2000 ms behind local time gives -2000, and
        // a later -1500 would not replace it.
        currentMillisOffset = Math.min(currentMillisOffset, this.lastModified - System.currentTimeMillis());
        DateTimeUtils.setCurrentMillisOffset(currentMillisOffset);
        this.request = null;
        if (content != null) {
            this.resetContent(content);
        }
        for (ProviderListener<T> listener : listeners()) {
            listener.loadCompleted(this);
        }
    }

    protected void requestFailed(RequestException e, boolean cancelled, Request request) {
        // cancelled is tested first because a cancelled request may report a null exception; only
        // uncancelled client errors are logged.
        if (!cancelled && e.isClientError()) {
            loggingService.logException(e);
        }
        for (ProviderListener<T> listener : listeners()) {
            listener.loadFailed(e, cancelled, this);
        }
        // Delays the next automatic request in getContent by the request timeout, e.g. 15 seconds
        // gives now + 15000 ms.
        this.lastModified = DateTimeUtils.currentTimeMillis() + request.getTimeout() * 1000;
        this.request = null;
    }

    /**
     * Forwards request callbacks to the enclosing provider; as a Runnable it is the deferred
     * persist task, so cancelDeferred can find the same instance.
     */
    private class Listener implements RequestListener<T>, Runnable {
        @Override
        public void requestStarted(Request request) {
            for (ProviderListener<T> listener : listeners()) {
                listener.loadStarted(Provider.this);
            }
        }

        @Override
        public void requestCompleted(T content, Request request) {
            Provider.this.requestCompleted(content, request);
        }

        @Override
        public void requestFailed(RequestException e, boolean cancelled, Request request) {
            Provider.this.requestFailed(e, cancelled, request);
        }

        @Override
        public void run() {
            try {
                // Writes the current content, then stamps the file with lastModified so later
                // If-Modified-Since headers use that time.
                serialize(content, store.openFileOutput(filename, getStorageDirectory(store)));
                store.setLastModified(lastModified, filename, getStorageDirectory(store));
            } catch (IOException e) {
                loggingService.logException(e);
            }
        }
    }
}
