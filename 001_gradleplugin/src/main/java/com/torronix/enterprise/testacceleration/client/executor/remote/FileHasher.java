package com.torronix.enterprise.testacceleration.client.executor.remote;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Hashes the files sent to remote executors.
 */
public interface FileHasher {

    /**
     * The hash of the file's content, in hex.
     */
    String hash(Path file) throws IOException;
}
