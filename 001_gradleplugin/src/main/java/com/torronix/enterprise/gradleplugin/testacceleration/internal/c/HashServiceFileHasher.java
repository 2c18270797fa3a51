package com.torronix.enterprise.gradleplugin.testacceleration.internal.c;

import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;

import org.gradle.internal.service.ServiceRegistry;

/**
 * The file hasher for build tools with a file hasher service but no snapshotting service.
 */
public final class HashServiceFileHasher {

    private HashServiceFileHasher() {
    }

    /**
     * Hashes the contents as {@link DigestFileHasher} does.
     */
    public static FileHasher create(ServiceRegistry serviceRegistry) {
        // Gives the same result as DigestFileHasher, so hashes match whichever of the two a build
        // tool gets.
        return DigestFileHasher.create(serviceRegistry);
    }
}
