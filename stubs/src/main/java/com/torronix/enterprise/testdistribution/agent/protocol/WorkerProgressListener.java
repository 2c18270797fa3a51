// Stand-in for the agent's worker API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.agent.protocol;

import java.util.function.Supplier;

/**
 * Receives the worker's progress text, computed only when the agent shows it.
 */
@FunctionalInterface
public interface WorkerProgressListener {

    void onWorkerProgress(Supplier<String> message);
}
