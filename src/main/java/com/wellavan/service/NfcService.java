package com.wellavan.service;

/**
 * A service for scanning near field communication, nfc, tags such as credit / debit cards, building entry cards etc.
 */
public interface NfcService {

    /**
     * @return interaction with NFC tags is supported by the device
     */
    boolean isSupported();

    /**
     * @return interaction with NFC tags is enabled by the user.
     */
    boolean isEnabled();

    /**
     * Supply a listener to be informed of tag reads.
     * @param listener a NfcServiceListener that will receive callbacks when an NFC tag has been read.
     */
    void setNfcServiceListener(NfcServiceListener listener);
}
