package com.torronix.enterprise.testacceleration.client.selection;

import java.net.URI;

/**
 * Options of the test selection server connection.
 */
public final class SelectionServerOptions {

    private final URI server;

    /**
     * The URI is kept as given; it is neither checked nor normalized.
     */
    public SelectionServerOptions(URI server) {
        this.server = server;
    }

    /**
     * The server.
     */
    public URI getServer() {
        return server;
    }
}
