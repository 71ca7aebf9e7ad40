/*
 * Receives each event's type and data, or an IOException, from an EventSource.
 */
package com.wellavan.service;

import java.io.IOException;

public interface EventSourceListener {

    public abstract void eventReceived(String type, String data);

    public abstract void errorReceived(IOException error);

}
