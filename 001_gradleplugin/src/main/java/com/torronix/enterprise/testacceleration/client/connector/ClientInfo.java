package com.torronix.enterprise.testacceleration.client.connector;

import com.torronix.nullability.Nullable;

/**
 * Who the client is: the name of the program using it and its version, if known.
 */
public final class ClientInfo {

    private final String name;
    @Nullable
    private final String version;

    /**
     * The version may be null when unknown, such as a package without an implementation version.
     */
    public ClientInfo(String name, @Nullable String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }
}
