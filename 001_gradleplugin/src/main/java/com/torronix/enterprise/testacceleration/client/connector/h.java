package com.torronix.enterprise.testacceleration.client.connector;

import java.net.URI;

/**
 * Options of the test distribution server connection.
 */
public final class h {

    private final URI server;

    public h(URI server) {
        this.server = server;
    }

    /**
     * The server.
     */
    public URI a() {
        return server;
    }
}
