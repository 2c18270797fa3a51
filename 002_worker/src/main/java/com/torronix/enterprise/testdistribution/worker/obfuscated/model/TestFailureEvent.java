/*
 * Reports a worker-side failure as an event carrying a throwable placeholder and a flag; the two
 * factories differ only in that flag, true for recoverableFailure and false for
 * unrecoverableFailure.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import org.immutables.value.Value;

@Value.Immutable
public interface TestFailureEvent extends WorkerEvent {
    Class<? extends TestFailureEvent> TYPE = TestExecutionFailed.class;

    static TestFailureEvent recoverableFailure(ThrowablePlaceholder failure) {
        return TestExecutionFailed.of(failure, true);
    }

    static TestFailureEvent unrecoverableFailure(ThrowablePlaceholder failure) {
        return TestExecutionFailed.of(failure, false);
    }

    ThrowablePlaceholder getFailure();

    boolean isRecoverableFailure();
}
