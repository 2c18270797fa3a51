/*
 * Common shape of events tied to one test: its ID and its timestamp.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.time.Instant;

public interface TestEvent {
    TestId getTestId();
    Instant getInstant();
}
