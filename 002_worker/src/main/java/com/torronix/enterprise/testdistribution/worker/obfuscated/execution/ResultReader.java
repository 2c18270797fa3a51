/*
 * Consumes messages from the forked JVM until one of them ends the test plan, then turns that
 * message into a TestExecutionResult. Started, output and finished events are forwarded to the
 * listener as they arrive.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.Protocol;

/**
 * Reads the responses from the remote JVM, and delegates to the {@link TestEventListener} when appropriate.
 */
class ResultReader {
    private final TestEventListener listener;

    ResultReader(TestEventListener listener) {
        this.listener = listener;
    }

    TestExecutionResult readResult(Protocol.Reader<? extends WorkerMessage> reader) {
        WorkerMessage response;
        while (true) {
            // Blocks until the next message arrives. Any type other than the three listener events
            // ends the loop, including a null message, since instanceof is false for null.
            response = reader.read();
            if (response instanceof TestStartedEvent) {
                listener.onStarted((TestStartedEvent) response);

            } else if (response instanceof TimedConsoleMessage) {
                listener.onOutput((TimedConsoleMessage) response);

            } else if (response instanceof TestResultEvent) {
                listener.onFinished((TestResultEvent) response);
            } else {
                break;
            }
        }

        // A failure event yields a failed result and an AllTestsCompleted yields a completed
        // result. Anything else, for example null, throws "Unknown message null".
        if (response instanceof TestFailureEvent) {
            return TestExecutionResult.failed(((TestFailureEvent) response).getFailure());
        }
        if (response instanceof AllTestsCompleted) {
            return TestExecutionResult.completed(((AllTestsCompleted) response));
        }
        throw new IllegalArgumentException("Unknown message " + response);
    }
}
