/*
 * Console output tied to a specific test and time, combining ConsoleMessage, TestEvent and
 * WorkerEvent into one Immutables value.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
public interface TimedConsoleMessage extends ConsoleMessage, TestEvent, WorkerEvent {
    Class<? extends TimedConsoleMessage> TYPE = ImmutableTestOutputGenerated.class;

    static TimedConsoleMessage create(Instant instant, TestId testId, ConsoleMessage.OutputDestination destination, String message) {
        // The generated of takes the test ID, instant, destination and message in that order, so
        // the first two arguments swap places here.
        return ImmutableTestOutputGenerated.of(testId, instant, destination, message);
    }

    @Override
    Instant getInstant();

    @Override
    ConsoleMessage.OutputDestination getDestination();

    @Override
    String getMessage();
}
