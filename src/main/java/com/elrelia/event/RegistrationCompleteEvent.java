/*
 * Immutable event carrying one flag, dismissComplete, read back through isDismissComplete.
 */
package com.elrelia.event;

public class RegistrationCompleteEvent {
    private final boolean dismissComplete;

    public RegistrationCompleteEvent(boolean dismissComplete) {
        this.dismissComplete = dismissComplete;
    }

    public boolean isDismissComplete() {
        return dismissComplete;
    }
}
