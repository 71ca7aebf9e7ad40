/*
 * Event stream with one listener, a settable timeout, and close.
 */
package com.wellavan.service;

public interface EventSource {
    public abstract void setListener(EventSourceListener listener);

    public abstract void setTimeout(int timeout);

    public abstract void close();
}
