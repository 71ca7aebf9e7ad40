/*
 * Sign-out event; reason stays null when it is built with the no-argument constructor.
 */
package com.wellavan.event;

public class SignOutEvent {
    private String reason;

    public SignOutEvent() {

    }

    public SignOutEvent(String reason) {
        this();
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
