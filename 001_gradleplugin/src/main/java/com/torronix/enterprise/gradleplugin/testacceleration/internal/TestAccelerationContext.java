/*
 * Pairs one test acceleration client with its progress logger, and only the client can be read
 * back from it.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import com.torronix.enterprise.testacceleration.client.TestAccelerationClient;

/**
 * The test acceleration context of a build: the client and its progress logger.
 */
public final class TestAccelerationContext {

    private final TestAccelerationClient client;
    private final TestAccelerationProgressLogger progressLogger;

    private TestAccelerationContext(TestAccelerationClient client, TestAccelerationProgressLogger progressLogger) {
        this.client = client;
        this.progressLogger = progressLogger;
    }

    /**
     * This is the only way to create a context, because the constructor is private, and both
     * values are stored as given.
     */
    public static TestAccelerationContext of(TestAccelerationClient client, TestAccelerationProgressLogger progressLogger) {
        return new TestAccelerationContext(client, progressLogger);
    }

    public TestAccelerationClient getClient() {
        return client;
    }
}
