/*
 * A console message that is also a worker event, built as an Immutables value whose concrete class
 * is held in TYPE and produced by create.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import org.immutables.value.Value;

@Value.Immutable
public interface ConsoleMessageEvent extends ConsoleMessage, WorkerEvent {
    Class<? extends ConsoleMessageEvent> TYPE = ImmutableJvmOutputGenerated.class;

    static ConsoleMessageEvent create(ConsoleMessage.OutputDestination destination, String message) {
        return ImmutableJvmOutputGenerated.of(destination, message);
    }

    @Override
    ConsoleMessage.OutputDestination getDestination();

    @Override
    String getMessage();
}
