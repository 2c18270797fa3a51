package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import com.torronix.enterprise.testacceleration.client.TestAccelerationClient;

/**
 * The test acceleration context of a build: the client and its progress logger.
 */
public final class f {

    private final TestAccelerationClient client;
    private final com.torronix.enterprise.gradleplugin.testacceleration.internal.b_2 progressLogger;

    private f(TestAccelerationClient client, com.torronix.enterprise.gradleplugin.testacceleration.internal.b_2 progressLogger) {
        this.client = client;
        this.progressLogger = progressLogger;
    }

    public static f b(TestAccelerationClient client, com.torronix.enterprise.gradleplugin.testacceleration.internal.b_2 progressLogger) {
        return new f(client, progressLogger);
    }

    public TestAccelerationClient a() {
        return client;
    }
}
