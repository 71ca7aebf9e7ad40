package com.wellavan.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Providerable object that combines two other providerable objects' content into a single content
 * object.
 *
 * <p>It is intended to allow management of dependent providers, i.e. if a provider is cast in the role of
 * dependent upon other providers, the remainder of the app (i.e. other screens, dialogs etc) do not need
 * to manage the dependency or to be aware of it in any way.</p>
 *
 * <p>This provider is read only. Modifying the contents will have undefined results (unlike a normal provider
 * the instance will not be refreshed after modification)
 *
 */
public abstract class ProviderComposite<T> implements Providerable<T>, ProviderListener {
    private final Providerable<?> firstProvider;
    private final Providerable<?> secondProvider;

    /**
     * Listeners of this composite, kept apart from the two source providers.
     */
    private final Map<ProviderListener<T>, Boolean> listeners;
    /**
     * Cached composed content. Null means it is composed again on the next getContent.
     */
    private T content;
    /**
     * Merges the loads of both sources into one started/finished pair. The first start sends
     * loadStarted, and the first completion or failure ends it even if the other source is still
     * loading.
     */
    private boolean loading;

    /**
     * Constructor
     *
     * @param providerable1 first provider to track
     * @param providerable2 second provider to  track
     */
    public ProviderComposite(final Providerable<?> providerable1, final Providerable<?> providerable2) {
        this.firstProvider = providerable1;
        this.secondProvider = providerable2;
        //TODO should probably have weak refs to avoid leaks
        this.firstProvider.addListener(this);
        this.secondProvider.addListener(this);
        this.listeners = new HashMap<>();
    }

    public void addListener(ProviderListener listener) {
        if (listener != null) {
            this.listeners.put(listener, Boolean.TRUE);
        }
    }

    public boolean isLoading() {
        return this.firstProvider.isLoading() || this.secondProvider.isLoading();
    }

    public boolean isRequestable() {
        return this.firstProvider.isRequestable() || this.secondProvider.isRequestable();
    }

    public void reload(boolean clearLastModified) {
        this.firstProvider.reload(clearLastModified);
        this.secondProvider.reload(clearLastModified);
    }

    public T getContent() {
        if (this.content != null) {
            return this.content;
        }
        // Composed once and reused until either source reports a content change.
        T computedResult = composeContent(this.firstProvider, this.secondProvider);
        this.content = computedResult;
        return computedResult;
    }

    private Iterable<ProviderListener<T>> listeners() {
        return new HashSet<>(this.listeners.keySet());
    }

    @Override
    public void contentUpdated(Object oldContent, Providerable providerable) {
        // The old composite is read before clearing. getContent may compose it now if it was not
        // cached, so listeners receive a real previous value.
        T oldProviderComposite = this.getContent();
        this.content = null;

        for (final ProviderListener<T> listener : this.listeners()) {
            listener.contentUpdated(oldProviderComposite, this);
        }
    }

    @Override
    public void loadStarted(Providerable providerable) {
        if (!this.loading) {
            for (final ProviderListener<T> listener : this.listeners()) {
                listener.loadStarted(this);
            }
        }
        this.loading = true;
    }

    @Override
    public void loadCompleted(Providerable providerable) {
        if (this.loading) {
            for (final ProviderListener<T> listener : this.listeners()) {
                listener.loadCompleted(this);
            }
        }
        this.loading = false;
    }

    @Override
    public void loadFailed(Throwable throwable, boolean cancelled, Providerable providerable) {
        if (this.loading) {
            for (final ProviderListener<T> listener : this.listeners()) {
                listener.loadFailed(throwable, cancelled, this);
            }
        }
        this.loading = false;
    }

    /**
     * Abstract method in charge of constructing a combined content object using the content from the
     * two providerables
     *
     * @param one first provider
     * @param two second provider
     * @return the combined content object
     */
    protected abstract T composeContent(Providerable<?> one, Providerable<?> two);
}
