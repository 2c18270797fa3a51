// Stand-in for the agent's worker API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.agent.protocol;

/**
 * A worker the agent loads: started once with its context, then handed each serialized message.
 */
public interface Worker {

    void start(WorkerContext context);

    void handle(byte[] message) throws Exception;

    /**
     * The agent is shutting down; the worker tells the build why.
     */
    void initiateShutdown(String reason);

    void stop();
}
