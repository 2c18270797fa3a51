/*
 * Records the result of one test as a status and optional failure details.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import javax.annotation.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface TestOutcome {
    Class<? extends TestOutcome> TYPE = ImmutableTestOutcome.class;

    static TestOutcome create(Status status) {
        // A status without failure details stores null for the failure.
        return create(status, null);
    }

    static TestOutcome create(Status status, @Nullable ExceptionDetails failure) {
        return ImmutableTestOutcome.of(status, failure);
    }

    Status getStatus();

    @Nullable
    ExceptionDetails getFailure();

    /**
     * Returns null when no failure was recorded, and otherwise the throwable held by the failure
     * details.
     */
    @Nullable
    default ThrowablePlaceholder getThrowable() {
        return getFailure() != null ? getFailure().getThrowable() : null;
    }

    enum Status {
        SUCCESSFUL,
        SKIPPED,
        FAILED,
        ABORTED
    }


}
