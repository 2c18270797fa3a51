/*
 * Turns test start events into progress messages that name the running test by its full path of
 * technical names. Each started test is stored under its id together with a name node linked to
 * its parent's node, so a nested test renders as "A > B > C". Finishing a test removes its entry,
 * so the map holds only tests that are still running. Output events are not handled here.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestEventListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestInfo;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.nullability.Nullable;

import java.util.HashMap;
import java.util.Map;

class TestEventReporter implements TestEventListener {

    /**
     * Plain HashMap with no locking, so start and finish events are expected from one thread at a
     * time.
     */
    private final Map<TestId, TestName> testNodes = new HashMap<>();

    private final WorkerProgressListener progressListener;

    TestEventReporter(WorkerProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onStarted(TestStartedEvent event) {
        TestInfo testInfo = event.getTestInfo();
        // A test with a parent must arrive after its parent started and before the parent
        // finished, since the parent's node is looked up here.
        TestName testName = testInfo.getParentId() == null
                ? TestName.of(testInfo)
                : testNodes.get(testInfo.getParentId()).child(testInfo);
        testNodes.put(event.getTestId(), testName);
        // The name node is captured in the supplier and turned into text only if the listener
        // calls it.
        progressListener.onWorkerProgress(() -> "Executing " + testName);
    }

    @Override
    public void onFinished(TestResultEvent event) {
        testNodes.remove(event.getTestId());
    }

    /**
     * Immutable linked node: a child refers to its parent's node instead of copying the parent's
     * name.
     */
    private static class TestName {
        private final @Nullable TestName parent;
        private final String technicalName;

        private static TestName of(TestInfo testInfo) {
            return new TestName(null, testInfo.getTechnicalName());
        }

        private TestName(@Nullable TestName parent, String name) {
            this.parent = parent;
            this.technicalName = name;
        }

        private TestName child(TestInfo testInfo) {
            return new TestName(this, testInfo.getTechnicalName());
        }

        @Override
        public String toString() {
            if (parent == null) {
                return technicalName;
            }
            // parent names first, joined with " > "
            return appendTo(new StringBuilder()).toString();
        }

        /**
         * Recurses to the root before appending, so names run from outermost to innermost; root A,
         * child B and grandchild C give "A > B > C".
         */
        private StringBuilder appendTo(StringBuilder builder) {
            if (this.parent != null) {
                this.parent.appendTo(builder).append(" > ");
            }
            builder.append(technicalName);
            return builder;
        }
    }
}
