// Stand-in for the agent's worker API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.agent.protocol;

import java.nio.file.Path;
import java.util.Objects;

/**
 * One file or directory the worker needs from the build: named by its content hash (the hash value
 * and the namespace it was computed in), to be put at the target path on the worker.
 */
public final class FileRequest {

    private final String hash;
    private final String namespace;
    private final boolean directory;
    private final Path target;

    private FileRequest(String hash, String namespace, boolean directory, Path target) {
        this.hash = Objects.requireNonNull(hash, "hash");
        this.namespace = Objects.requireNonNull(namespace, "namespace");
        this.directory = directory;
        this.target = Objects.requireNonNull(target, "target");
    }

    public static FileRequest create(String hash, String namespace, boolean directory, Path target) {
        return new FileRequest(hash, namespace, directory, target);
    }

    public String getHash() {
        return hash;
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isDirectory() {
        return directory;
    }

    public Path getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "FileRequest{" + namespace + ":" + hash + (directory ? " (directory)" : "") + " -> " + target + "}";
    }
}
