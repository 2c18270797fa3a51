// Stand-in for the agent's worker API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.agent.protocol;

/**
 * What the agent hands a worker on start; the agent (or a test) implements it.
 */
public interface WorkerContext {

    WorkerProgressListener getProgressListener();

    BuildCommunicator getBuildCommunicator();

    BuildEnvironment getBuildEnvironment();
}
