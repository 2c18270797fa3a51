/*
 * Defines the session-close success reply as a value with no attributes.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface CloseSessionSuccess extends SessionMessage {

    Class<? extends CloseSessionSuccess> TYPE = ImmutableCloseSessionSuccess.class;

    /**
     * Returns one shared instance, so every call yields the same object.
     */
    static CloseSessionSuccess create() {
        return ImmutableCloseSessionSuccess.of();
    }
}
