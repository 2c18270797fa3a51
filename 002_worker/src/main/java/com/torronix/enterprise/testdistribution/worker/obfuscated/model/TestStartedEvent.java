/*
 * Event for a test that started, holding its ID, its time, the TestInfo describing the node and
 * the thread ID it ran on.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
public interface TestStartedEvent extends TestEvent, WorkerEvent {
    Class<? extends TestStartedEvent> TYPE = TestExecutionStarted.class;
    /**
     * An int constant that widens when passed as the long threadId to create.
     */
    int DEFAULT_THREAD_ID = 0;
    static TestStartedEvent create(Instant instant, TestId testId, TestInfo testInfo, long threadId) {
        return TestExecutionStarted.of(testId, instant, testInfo, threadId);
    }

    @Override
    Instant getInstant();

    TestInfo getTestInfo();

    long getThreadId();
}
