package com.torronix.enterprise.gradleplugin.testdistribution.internal;

import java.time.Duration;

/**
 * The plugin's test distribution timings.
 */
public final class TestDistributionTimings {

    private TestDistributionTimings() {
    }

    /**
     * How long the client waits for a remote executor.
     */
    public static Duration executorWaitTimeout() {
        // Fixed values: the one-minute executor wait spans six keep-alive intervals of ten
        // seconds.
        return Duration.ofMinutes(1);
    }

    /**
     * How often the client tells the server it is alive.
     */
    public static Duration keepAliveInterval() {
        return Duration.ofSeconds(10);
    }
}
