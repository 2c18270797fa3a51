/*
 * Immutables-backed event reporting the end of a test run: whether it passed, how many retries ran
 * and which selectors to retry; create delegates to the generated ImmutableAllTestsCompleted.of.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface AllTestsCompleted extends WorkerEvent {
    Class<? extends AllTestsCompleted> TYPE = ImmutableAllTestsCompleted.class;

    static AllTestsCompleted create(boolean passed, int retries, Set<TestSelector> retrySelectors) {
        return ImmutableAllTestsCompleted.of(passed, retries, retrySelectors);
    }

    boolean isPassed();

    int getRetries();

    Set<TestSelector> getRetrySelectors();
}
