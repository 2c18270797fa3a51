// Stand-in for the agent's worker API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.agent.protocol;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The worker's line to the build it serves.
 */
public interface BuildCommunicator {

    /**
     * Sends one serialized message to the build.
     */
    void sendMessage(byte[] message);

    /**
     * Asks the build for the given files; the future completes when each is in place at its target.
     */
    CompletableFuture<?> requestFiles(List<FileRequest> requests);

    /**
     * Sends a local file or directory back to the build, to be put at the given client path.
     */
    void sendFile(Path file, String clientPath);
}
