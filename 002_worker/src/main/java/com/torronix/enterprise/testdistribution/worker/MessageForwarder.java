/*
 * Adapts test lifecycle callbacks into one stream of worker events: each of the three listener
 * methods passes its event unchanged to the consumer given at construction, so started, finished
 * and output events reach the same sink in the order this listener receives them.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestEventListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerEvent;

import java.util.function.Consumer;

/**
 * Forwards {@link TestEventListener} events to the message callback.
 */
class MessageForwarder implements TestEventListener {

    /**
     * The single sink for every event; the class holds no other state.
     */
    private final Consumer<WorkerEvent> messageCallback;

    MessageForwarder(Consumer<WorkerEvent> messageCallback) {
        this.messageCallback = messageCallback;
    }

    @Override
    public void onStarted(TestStartedEvent event) {
        messageCallback.accept(event);
    }

    @Override
    public void onFinished(TestResultEvent event) {
        messageCallback.accept(event);
    }

    @Override
    public void onOutput(TimedConsoleMessage event) {
        messageCallback.accept(event);
    }
}
