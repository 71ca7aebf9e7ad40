package com.wellavan.service;

/**
 * Reads arrive through tagRead and errors through tagReadError. message may be absent when a tag
 * has no payload.
 */
public interface NfcServiceListener {

    /**
     * The callback will be called to inform the NfcServiceListener that a tag has been read
     * @param discoveredId the id of the tag scanned on the NFC sensor
     * @param message the message payload of the tag if any
     */
    void tagRead(String discoveredId, String message);

    /**
     * Receives errors that may occur when scanning NFC tags
     * @param reason the reason for the error
     */
    void tagReadError(Throwable reason);
}
