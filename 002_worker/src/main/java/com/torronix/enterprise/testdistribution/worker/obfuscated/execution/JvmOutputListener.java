package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessageEvent;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Receiver for output from a JVM running test code.
 */
@FunctionalInterface
@NotThreadSafe
public interface JvmOutputListener {
    /**
     * Receive the given message from a JVM running test code.
     */
    void onJvmOutput(ConsoleMessageEvent consoleMessageEvent);
}
