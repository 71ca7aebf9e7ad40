package com.wellavan.provider;

/**
 * Tracks an object.
 *
 */
public interface Providerable<T> {
    /**
     * Adds a providerable listener.
     *
     * @param listener for model changes
     */
    void addListener(final ProviderListener<T> listener);

    /**
     * Tests whether this object can load it self using an HTTP request or not
     *
     * @return <code>true</code> if the object has HTTP request factory to load data with
     */
    public boolean isRequestable();

    /**
     * Loads the object by sending a HTTP request. Does nothing if the object has no associated request factory.
     *
     * @param ignoreModifiedSince if <code>true</code> clears the last modified time before reloading
     */
    void reload(boolean ignoreModifiedSince);

    /**
     * Returns (and possibly loads the content).
     *
     * @return the <code>Models</code> object tracked by this object
     */
    T getContent();

    /**
     * Shows whether the object load process is on-going or not
     *
     * @return <code>true</code> if loading
     */
    boolean isLoading();
}
