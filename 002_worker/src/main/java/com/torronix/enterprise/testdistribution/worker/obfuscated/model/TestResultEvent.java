/*
 * Event for a finished test, holding its ID, its time and its TestOutcome.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
public interface TestResultEvent extends TestEvent, WorkerEvent {
    Class<? extends TestResultEvent> TYPE = TestExecutionFinished.class;

    static TestResultEvent create(Instant instant, TestId testId, TestOutcome testResult) {
        // create takes the instant first while of takes the test ID first, so the arguments are
        // reordered here.
        return TestExecutionFinished.of(testId, instant, testResult);
    }

    @Override
    Instant getInstant();
    TestOutcome getTestResult();
}
