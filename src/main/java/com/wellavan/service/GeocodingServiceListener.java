/*
 * Receives lookup start, results with a match flag, or failure with retry hint.
 */
package com.wellavan.service;

import java.util.List;

public interface GeocodingServiceListener{

    public void lookupCompleted(List<GeocodedAddress> addressList, boolean isMatch);

    public void lookupStarted();

    public void lookupFailed(Throwable error, boolean canRetry);

}
