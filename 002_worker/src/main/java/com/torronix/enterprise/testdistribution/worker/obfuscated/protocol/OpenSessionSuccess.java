/*
 * Session message with no values. Because singleton = true, the generated of() returns one shared
 * instance, which create hands out.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface OpenSessionSuccess extends SessionMessage {
    Class<? extends OpenSessionSuccess> TYPE = OpenSessionRemotelySucceededImpl.class;

    static OpenSessionSuccess create() {
        return OpenSessionRemotelySucceededImpl.of();
    }
}
