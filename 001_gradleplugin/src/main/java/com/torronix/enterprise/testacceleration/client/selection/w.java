package com.torronix.enterprise.testacceleration.client.selection;

import java.net.URI;

/**
 * Options of the test selection server connection.
 */
public final class w {

    private final URI server;

    public w(URI server) {
        this.server = server;
    }

    /**
     * The server.
     */
    public URI a() {
        return server;
    }
}
