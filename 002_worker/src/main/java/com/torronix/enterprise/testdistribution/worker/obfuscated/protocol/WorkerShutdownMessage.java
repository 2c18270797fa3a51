package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

/**
 * Session message carrying the reason the worker is shutting down.
 */
@Value.Immutable
public interface WorkerShutdownMessage extends SessionMessage {

    Class<? extends WorkerShutdownMessage> TYPE = WorkerShutdownMessageImpl.class;

    /**
     * ForkedSessionTest expects the reason to reach the agent exactly as it was passed to
     * initiateShutdown.
     */
    static WorkerShutdownMessage create(String reason) {
        return WorkerShutdownMessageImpl.of(reason);
    }

    String getReason();
}
