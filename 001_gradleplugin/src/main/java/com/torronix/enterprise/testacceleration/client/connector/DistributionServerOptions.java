package com.torronix.enterprise.testacceleration.client.connector;

import java.net.URI;

/**
 * Options of the test distribution server connection.
 */
public final class DistributionServerOptions {

    private final URI server;

    /**
     * The URI is kept as given; it is neither checked nor normalized.
     */
    public DistributionServerOptions(URI server) {
        this.server = server;
    }

    /**
     * The server.
     */
    public URI getServer() {
        return server;
    }
}
