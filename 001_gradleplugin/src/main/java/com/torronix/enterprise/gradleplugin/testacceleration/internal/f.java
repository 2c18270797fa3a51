package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import com.torronix.enterprise.testacceleration.client.b_2;

/**
 * The test acceleration context of a build: the client and its progress logger.
 */
public final class f {

    private final b_2 client;
    private final com.torronix.enterprise.gradleplugin.testacceleration.internal.b_2 progressLogger;

    private f(b_2 client, com.torronix.enterprise.gradleplugin.testacceleration.internal.b_2 progressLogger) {
        this.client = client;
        this.progressLogger = progressLogger;
    }

    public static f b(b_2 client, com.torronix.enterprise.gradleplugin.testacceleration.internal.b_2 progressLogger) {
        return new f(client, progressLogger);
    }

    public b_2 a() {
        return client;
    }
}
