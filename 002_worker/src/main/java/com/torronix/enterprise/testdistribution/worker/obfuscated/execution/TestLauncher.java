package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Launches JVMs to run test code, and keeps track of input and output of such JVMs.
 */
@ThreadSafe
public interface TestLauncher extends AutoCloseable {
    /**
     * Starts a test process session.
     *
     * @param sessionId           session identifier
     * @param forkOptions         fork options specifying how to launch the test process
     * @param testJvmOutputHandler handler for output from the test process.
     * @return launcher session handle
     */
    LauncherSession launch(SessionId sessionId, ForkOptions forkOptions, JvmOutputListener testJvmOutputHandler) throws InterruptedException;

    /**
     * A session is used by one caller at a time; each session owns its forked JVM until close.
     */
    @NotThreadSafe
    interface LauncherSession extends AutoCloseable {
        /**
         * Execute a test plan.
         *
         * @param command          the command to execute
         * @param testEventListener listener to receive notifications of test-related events
         */
        TestExecutionResult execute(TestPlanExecution command, TestEventListener testEventListener)
                throws InterruptedException;

        /**
         * Closing does not declare checked exceptions, and an implementation may make repeated
         * calls no-ops.
         */
        @Override
        void close();
    }
}
