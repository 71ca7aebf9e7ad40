package com.wellavan.provider;

/**
 * Listens to changes in the object that <code>Models</code> objects.
 *
 */
public interface ProviderListener<T> {

    /**
     * Called when the <code>Models</code> object has been update.
     *
     * @param oldContent previous content
     * @param provider   instance for which the content was updated
     */
    void contentUpdated(T oldContent, Providerable provider);

    /**
     * Called when the object loading process has started
     *
     * @param provider instance for which the load has started
     */
    void loadStarted(Providerable provider);

    /**
     * Called when the object loading process has successfully finished
     *
     * @param provider instance for which the load was finished
     */
    void loadCompleted(Providerable provider);

    /**
     * Called when loading of the object failed
     *
     * @param throwable e
     * @param cancelled true if cancellation was caused by call to cancelRequest
     * @param provider   instance for which the load failed and was cancelled
     */
    void loadFailed(Throwable throwable, boolean cancelled, Providerable provider);
}
