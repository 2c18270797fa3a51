/*
 * Immutable session message whose only value is a ThrowablePlaceholder failure. create wraps it in
 * the generated class, and TypeRegistry registers TYPE next to the open command.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;

import org.immutables.value.Value;

@Value.Immutable
public interface OpenSessionFailure extends SessionMessage {
    Class<? extends OpenSessionFailure> TYPE = OpenSessionRemotelyFailedImpl.class;

    static OpenSessionFailure create(ThrowablePlaceholder failure) {
        return OpenSessionRemotelyFailedImpl.of(failure);
    }

    ThrowablePlaceholder getFailure();
}
