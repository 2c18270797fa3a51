package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;

import org.immutables.value.Value;

@Value.Immutable
public interface FailureResult extends SessionMessage {
    Class<? extends FailureResult> TYPE = OpenSessionRemotelyFailedImpl.class;

    static FailureResult create(ThrowablePlaceholder failure) {
        return OpenSessionRemotelyFailedImpl.of(failure);
    }

    ThrowablePlaceholder getFailure();
}
