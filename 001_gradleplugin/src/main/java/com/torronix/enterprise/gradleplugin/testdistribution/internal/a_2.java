package com.torronix.enterprise.gradleplugin.testdistribution.internal;

import java.time.Duration;

/**
 * The plugin's test distribution timings.
 */
public final class a_2 {

    private a_2() {
    }

    /**
     * How long the client waits for a remote executor.
     */
    public static Duration a() {
        return Duration.ofMinutes(1);
    }

    /**
     * How often the client tells the server it is alive.
     */
    public static Duration b() {
        return Duration.ofSeconds(10);
    }
}
