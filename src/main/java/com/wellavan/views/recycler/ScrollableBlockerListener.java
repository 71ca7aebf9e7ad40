package com.wellavan.views.recycler;

/**
 * Implemented by a container that stops scrolling between start() and stop().
 */
public interface ScrollableBlockerListener
{
    /**
     * Called when scrolling needs to be blocked
     */
    void start();

    /**
     * Called when scrolling no longer needs to be blocked
     */
    void stop();
}
