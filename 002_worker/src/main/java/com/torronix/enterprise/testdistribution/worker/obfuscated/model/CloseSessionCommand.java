/*
 * Defines a worker event with no attributes; create() returns one shared instance, so all close
 * commands compare equal.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface CloseSessionCommand extends WorkerEvent {
    Class<? extends CloseSessionCommand> TYPE = ImmutableCloseSessionCommand.class;

    static CloseSessionCommand create() {
        return ImmutableCloseSessionCommand.of();
    }
}
