package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

/**
 * Session message carrying the reason a session was refused.
 */
@Value.Immutable
public interface SessionRejected extends SessionMessage {

    Class<? extends SessionRejected> TYPE = WorkerShutdownMessageImpl.class;

    static SessionRejected create(String reason) {
        return WorkerShutdownMessageImpl.of(reason);
    }

    String getReason();
}
