package com.wellavan.service;

/**
 * Told when the device clock or time zone changes.
 */
public interface TimeChangeListener {

    void timeChanged();
}
