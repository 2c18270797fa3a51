/*
 * Carries the ThrowablePlaceholder describing why closing a session failed.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;

import org.immutables.value.Value;

@Value.Immutable
public interface CloseSessionFailure extends SessionMessage {

    Class<? extends CloseSessionFailure> TYPE = ImmutableCloseSessionFailure.class;

    /**
     * Throws NullPointerException for a null failure. Two instances are equal exactly when their
     * failures are equal.
     */
    static CloseSessionFailure create(ThrowablePlaceholder failure) {
        return ImmutableCloseSessionFailure.of(failure);
    }

    ThrowablePlaceholder getFailure();
}
