/*
 * Each connection is one Stream object on its own thread, which opens the request, parses lines
 * into events and posts them to the main-thread Handler. The outer lock guards the stream field,
 * and isCurrent lets a stream that has been closed or replaced notice that. It does so both while
 * reading and when a posted callback finally runs. The listener field is read again on the main
 * thread, so a listener swapped in without closing receives the remaining events.
 */
package com.wellavan.services;

import android.os.Handler;
import android.os.Looper;

import com.wellavan.ioc.Inject;
import com.wellavan.service.EventSource;
import com.wellavan.service.EventSourceListener;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Server-Sent-Events client. The stream opens on a background thread when a listener is set and
 * stays open until close() or the first error; events and the error arrive on the main thread.
 * Setting a listener after close() opens a new stream, because the container reuses instances.
 */
public class AndroidEventSourceService implements EventSource {

    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile EventSourceListener listener;
    /**
     * Read when a Stream starts, so a change affects only the next connection; the default of 15
     * gives 15000 ms for the connect and for each read.
     */
    private volatile int timeoutSeconds = 15;
    /**
     * Guarded by this object's lock, and null while no connection is open or starting.
     */
    private Stream stream;

    @Inject
    public AndroidEventSourceService(final String url) {
        this.url = url;
    }

    @Override
    public synchronized void setListener(final EventSourceListener listener) {
        this.listener = listener;
        // Replacing the listener while a stream runs keeps that stream, and setting null does not
        // stop it.
        if (stream == null && listener != null) {
            stream = new Stream();
            new Thread(stream, "EventSource").start();
        }
    }

    @Override
    public void setTimeout(final int timeout) {
        this.timeoutSeconds = timeout;
    }

    @Override
    public synchronized void close() {
        if (stream != null) {
            // Disconnecting ends the blocked read, and because the field is cleared in the same
            // locked block, the stream then finds it is not current and reports nothing.
            stream.stop();
            stream = null;
        }
    }

    /**
     * Synchronized so the reader thread sees the latest value set by setListener or close.
     */
    private synchronized boolean isCurrent(final Stream candidate) {
        return stream == candidate;
    }

    private class Stream implements Runnable {
        private volatile HttpURLConnection connection;

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeoutSeconds * 1000);
                connection.setReadTimeout(timeoutSeconds * 1000);
                connection.setRequestProperty("Accept", "text/event-stream");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // Any status other than 200, such as 204 or 500, is reported in the same way as a
                // network failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Event stream returned HTTP " + connection.getResponseCode());
                }
                read(new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")));
                // A normal end of the stream is reported as an error so the listener learns the
                // stream is gone; deliverError drops it if the stream was closed.
                throw new EOFException("Event stream ended");
            } catch (IOException e) {
                deliverError(e);
            } finally {
                // Runs on every exit, and stop skips the disconnect when the connection was never
                // assigned.
                stop();
            }
        }

        private void read(final BufferedReader reader) throws IOException {
            String type = null;
            StringBuilder data = null;
            String line;
            // isCurrent is checked after each line, so a closed stream stops parsing at the next
            // line even if data keeps arriving.
            while ((line = reader.readLine()) != null && isCurrent(this)) {
                if (line.isEmpty()) {
                    // A blank line ends the event. Events without data are dropped.
                    if (data != null) {
                        deliverEvent(type == null ? "message" : type, data.toString());
                    }
                    type = null;
                    data = null;
                    continue;
                }
                if (line.startsWith(":")) {
                    continue;
                }
                final int colon = line.indexOf(':');
                final String field = colon < 0 ? line : line.substring(0, colon);
                // "data: hi" gives field "data" and value "hi", while a bare "data" gives an empty
                // value; only one leading space is removed.
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                if ("event".equals(field)) {
                    type = value;
                } else if ("data".equals(field)) {
                    // Several data lines join with newlines, so "data: a" then "data: b" yields
                    // "a\nb"; fields other than event and data, such as id, are ignored.
                    data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                }
            }
        }

        private void deliverEvent(final String type, final String data) {
            // The check repeats on the main thread because close can run between posting and
            // running.
            handler.post(() -> {
                final EventSourceListener current = listener;
                if (isCurrent(this) && current != null) {
                    current.eventReceived(type, data);
                }
            });
        }

        private void deliverError(final IOException error) {
            // The early return avoids posting for a closed stream, and the posted check repeats it
            // because close can still happen in between.
            if (!isCurrent(this)) {
                return;
            }
            handler.post(() -> {
                final EventSourceListener current = listener;
                // Only the stream still current reports; the next listener set opens a new one.
                if (isCurrent(this)) {
                    // Clearing the stream before the callback lets a listener set inside
                    // errorReceived open a fresh connection.
                    close();
                    if (current != null) {
                        current.errorReceived(error);
                    }
                }
            });
        }

        void stop() {
            // Copied to a local because run may still be assigning connection on the other thread.
            final HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }
}
