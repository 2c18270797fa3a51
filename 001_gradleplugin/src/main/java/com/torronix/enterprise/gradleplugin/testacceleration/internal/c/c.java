package com.torronix.enterprise.gradleplugin.testacceleration.internal.c;

import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;

import org.gradle.internal.service.ServiceRegistry;

/**
 * The file hasher for build tools with a file hasher service but no snapshotting service.
 */
public final class c {

    private c() {
    }

    /**
     * Hashes the contents as {@link a} does.
     */
    public static FileHasher a(ServiceRegistry serviceRegistry) {
        return com.torronix.enterprise.gradleplugin.testacceleration.internal.c.a.a(serviceRegistry);
    }
}
