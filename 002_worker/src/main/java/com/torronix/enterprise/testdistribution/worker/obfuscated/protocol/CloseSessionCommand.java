/*
 * Defines the session-close command as a value with no attributes.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface CloseSessionCommand extends SessionMessage {

    Class<? extends CloseSessionCommand> TYPE = ImmutableCloseSessionCommand.class;

    /**
     * Returns one shared instance, so every call yields the same object.
     */
    static CloseSessionCommand create() {
        return ImmutableCloseSessionCommand.of();
    }
}
