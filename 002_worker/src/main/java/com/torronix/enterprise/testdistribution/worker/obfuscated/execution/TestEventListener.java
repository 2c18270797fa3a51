/*
 * Receives test lifecycle and output events, with no-op defaults so implementations override only
 * what they need. The composite fans each event out to several listeners.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface TestEventListener {
    default void onStarted(TestStartedEvent event) {
    }

    default void onFinished(TestResultEvent event) {
    }

    default void onOutput(TimedConsoleMessage event) {
    }

    /**
     * Copies the given listeners when it is created, so later changes to the array do not affect
     * it. Each event goes to the delegates in the order given. With no listeners, every event is
     * ignored. If a delegate throws, the remaining delegates do not receive that event.
     */
    static TestEventListener composite(TestEventListener... listeners) {
        List<TestEventListener> delegates = new ArrayList<>(Arrays.asList(listeners));
        return new TestEventListener() {
            @Override
            public void onStarted(TestStartedEvent event) {
                delegates.forEach(it -> it.onStarted(event));
            }

            @Override
            public void onFinished(TestResultEvent event) {
                delegates.forEach(it -> it.onFinished(event));
            }

            @Override
            public void onOutput(TimedConsoleMessage event) {
                delegates.forEach(it -> it.onOutput(event));
            }
        };
    }
}
