/*
 * View callbacks for a postcode check: rejected input, lookup start, lookup failure, and service
 * availability.
 */
package com.elrelia.presenter;

public interface OnboardingPresenterListener {
    void postcodeInvalid(String code, String message);
    void postcodeLookupStarted();
    void postcodeLookupFailed(Throwable exception);
    void postcodeLookupComplete(boolean serviceAvailable);
}
