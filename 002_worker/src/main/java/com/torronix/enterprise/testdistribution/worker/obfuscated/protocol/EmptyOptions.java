package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface EmptyOptions extends SessionMessage {
    Class<? extends EmptyOptions> TYPE = OpenSessionRemotelySucceededImpl.class;

    static EmptyOptions create() {
        return OpenSessionRemotelySucceededImpl.of();
    }
}
