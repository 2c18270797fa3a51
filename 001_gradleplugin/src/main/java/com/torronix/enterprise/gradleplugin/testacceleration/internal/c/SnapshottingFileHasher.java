/*
 * Adapts the build tool's snapshotting service to the client's FileHasher interface. Each hash is
 * whatever snapshotFor returns for the path, and any IOException it throws reaches the caller.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal.c;

import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;

import java.io.IOException;
import java.nio.file.Path;

import org.gradle.internal.snapshot.SnapshottingService;

/**
 * Hashes files with the build tool's snapshotting service.
 */
public final class SnapshottingFileHasher implements FileHasher {

    private final SnapshottingService snapshottingService;

    public SnapshottingFileHasher(SnapshottingService snapshottingService) {
        this.snapshottingService = snapshottingService;
    }

    @Override
    public String hash(Path file) throws IOException {
        return snapshottingService.snapshotFor(file);
    }
}
