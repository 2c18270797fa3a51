/*
 * Drives RemoteTestWorker the way an agent would, with LocalAgent on the agent side and tests
 * running in a real forked JVM. Each command is serialized with TypeRegistry and handed straight
 * to worker.handle, and the replies are then collected from the agent with messagesUntil.
 * SampleProject writes a small project into a temporary client directory and builds the
 * open-session command and the partitions. The tests cover a full session with retries and output
 * transfer, shutdown followed by stop, a fork that cannot start and a fork that exits in the
 * middle of a partition.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.example.LocalAgent;
import com.torronix.enterprise.testdistribution.example.SampleProject;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ExceptionDetails;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RetryConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestOutcome.Status;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelector;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkerShutdownMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The worker as the agent drives it, with tests run in a real forked JVM.
 */
class ForkedSessionTest {
    /**
     * JUnit gives each test a fresh empty directory; SampleProject.create writes the client
     * project into it.
     */
    @TempDir
    Path client;

    /**
     * Console output goes to a null stream, while progress lines, received messages and file
     * requests stay on the agent for the assertions.
     */
    private final LocalAgent agent = new LocalAgent(new PrintStream(OutputStream.nullOutputStream()));
    /**
     * JUnit creates a new test instance for each method, so every test gets its own agent and
     * worker.
     */
    private final RemoteTestWorker worker = new RemoteTestWorker();

    @AfterEach
    void stopWorker() {
        // Runs even when a test fails; in shutdownRejectsSessionAndStopDeletesWorkspace this is a
        // second stop after the explicit one.
        worker.stop();
    }

    @Test
    void startReportsWaitingForRequests() {
        worker.start(agent);

        // Starting with no session yet reports exactly this one progress line.
        assertEquals(List.of("Waiting for test execution requests"), agent.getProgress());
    }

    @Test
    void runsPartitionInForkAndSendsOutputsBackOnClose() throws Exception {
        SampleProject project = SampleProject.create(client);
        worker.start(agent);
        // The empty list adds no extra JVM arguments for the fork.
        OpenSessionCommand open = project.openSession(agent, List.of());

        send(open);
        // messagesUntil returns the messages received up to one of the given types, so the last
        // entry tells whether the open succeeded or failed.
        assertInstanceOf(OpenSessionSuccess.class, last(agent.messagesUntil(OpenSessionSuccess.class, OpenSessionFailure.class)));
        send(SampleProject.partition(1));
        // The list ends at either type, so the cast below only holds if the partition completed
        // instead of failing.
        List<WorkerMessage> events = agent.messagesUntil(AllTestsCompleted.class, TestFailureEvent.class);

        // Not passed, because subtracts() fails in the sample.
        assertFalse(((AllTestsCompleted) last(events)).isPassed());
        // Only results whose id contains "[method:" are kept, which drops class and engine
        // results; toMap throws on a duplicate key, so each method must report exactly one result.
        Map<String, Status> results = events.stream().filter(TestResultEvent.class::isInstance).map(TestResultEvent.class::cast)
                .filter(event -> event.getTestId().getValue().contains("[method:"))
                .collect(Collectors.toMap(event -> event.getTestId().getLastSegment(), event -> event.getTestResult().getStatus()));
        assertEquals(Map.of("adds()", Status.SUCCESSFUL, "exits()", Status.SUCCESSFUL, "subtracts()", Status.FAILED), results);
        // The first result carrying failure details in event order; it holds the assertion values,
        // expected 1 and actual 2.
        ExceptionDetails failure = events.stream().filter(TestResultEvent.class::isInstance).map(TestResultEvent.class::cast)
                .map(event -> event.getTestResult().getFailure()).filter(details -> details != null).findFirst().orElseThrow();
        assertEquals("1", failure.getExpectedValue());
        assertEquals("2", failure.getActualValue());
        // Each console message becomes destination plus trimmed text, for example "STD_ERR
        // subtracting".
        List<String> output = events.stream().filter(TimedConsoleMessage.class::isInstance)
                .map(message -> ((TimedConsoleMessage) message).getDestination() + " " + ((TimedConsoleMessage) message).getMessage().trim())
                .collect(Collectors.toList());
        // The sample test prints the session id it was given, which shows the id from the open
        // command reached the fork.
        assertTrue(output.contains("STD_OUT adding in session " + open.getSessionId()), output::toString);
        assertTrue(output.contains("STD_ERR subtracting"), output::toString);

        // With true as the third argument, the failing test is retried in this run and getRetries
        // reports 2; with false, below, the run instead returns one TestIdSelector for
        // subtracts().
        send(SampleProject.partition(2, RetryConfig.normalized(2, 0, true)));
        AllTestsCompleted retriedHere = (AllTestsCompleted) last(agent.messagesUntil(AllTestsCompleted.class, TestFailureEvent.class));
        assertEquals(2, retriedHere.getRetries());
        send(SampleProject.partition(3, RetryConfig.normalized(2, 0, false)));
        AllTestsCompleted retriedElsewhere = (AllTestsCompleted) last(agent.messagesUntil(AllTestsCompleted.class, TestFailureEvent.class));
        assertEquals(Set.of(TestSelector.TestIdSelector.create(TestId.create("[engine:junit-jupiter]/[class:sample.CalculatorTest]/[method:subtracts()]"))),
                retriedElsewhere.getRetrySelectors());

        send(CloseSessionCommand.create());
        assertInstanceOf(CloseSessionSuccess.class, last(agent.messagesUntil(CloseSessionSuccess.class, CloseSessionFailure.class)));
        // adds.txt, written by the forked test, is read from the client project's output directory
        // only after the close has succeeded.
        assertEquals("2 + 2 = 4", Files.readString(project.getOutput().resolve("adds.txt")));
    }

    @Test
    void shutdownRejectsSessionAndStopDeletesWorkspace() throws Exception {
        SampleProject project = SampleProject.create(client);
        worker.start(agent);
        send(project.openSession(agent, List.of()));
        agent.messagesUntil(OpenSessionSuccess.class, OpenSessionFailure.class);

        // The reason string comes back unchanged in the WorkerShutdownMessage the worker sends.
        worker.initiateShutdown("agent stopping");
        assertEquals("agent stopping", ((WorkerShutdownMessage) last(agent.messagesUntil(WorkerShutdownMessage.class))).getReason());
        // The first requested file's target lies in the worker's workspace; it exists until stop
        // and is gone afterwards.
        Path workspaceFile = agent.getRequestedFiles().get(0).getTarget();
        assertTrue(Files.exists(workspaceFile));
        worker.stop();
        assertFalse(Files.exists(workspaceFile));
    }

    @Test
    void forkThatCannotStartAnswersOpenSessionFailure() throws Exception {
        SampleProject project = SampleProject.create(client);
        worker.start(agent);

        // An unknown -XX option makes the fork JVM fail to start, so the open never succeeds.
        send(project.openSession(agent, List.of("-XX:+NoSuchOptionAnywhere")));

        String message = ((OpenSessionFailure) last(agent.messagesUntil(OpenSessionSuccess.class, OpenSessionFailure.class))).getFailure().getMessage().getValue();
        assertTrue(message.contains("exited before connecting"), message);
        // The message includes the option name as well as the worker's own text.
        assertTrue(message.contains("NoSuchOptionAnywhere"), message);
    }

    @Test
    void forkExitingDuringPartitionAnswersTestFailureEvent() throws Exception {
        SampleProject project = SampleProject.create(client);
        worker.start(agent);
        // The sample reads -Dsample.exit=true, and the partition then ends with the fork's exit
        // code 3.
        send(project.openSession(agent, List.of("-Dsample.exit=true")));
        agent.messagesUntil(OpenSessionSuccess.class, OpenSessionFailure.class);

        send(SampleProject.partition(1));

        TestFailureEvent failure = (TestFailureEvent) last(agent.messagesUntil(AllTestsCompleted.class, TestFailureEvent.class));
        // A fork that exits partway through a partition is reported as not recoverable.
        assertFalse(failure.isRecoverableFailure());
        String message = failure.getFailure().getMessage().getValue();
        assertTrue(message.contains("exited unexpectedly with exit code 3"), message);
    }

    private void send(WorkerMessage message) throws Exception {
        // No transport is involved: the bytes the agent would send go straight into handle.
        worker.handle(TypeRegistry.getRegistry().serialize(message));
    }

    private static WorkerMessage last(List<WorkerMessage> messages) {
        // Throws on an empty list, so it relies on messagesUntil returning at least the message
        // that ended the wait.
        return messages.get(messages.size() - 1);
    }
}
