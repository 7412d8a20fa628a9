/*
 * Stand-in for OpenTok's Connection: the served SDK runs only on a device's native libraries, so
 * the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import java.util.UUID;

/** One client connected to a session. */
public class Connection {

    private final String connectionId = UUID.randomUUID().toString();
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** The connection data the client's token carries, or null when it carries none. */
    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Connection && ((Connection) o).connectionId.equals(connectionId);
    }

    @Override
    public int hashCode() {
        return connectionId.hashCode();
    }
}
