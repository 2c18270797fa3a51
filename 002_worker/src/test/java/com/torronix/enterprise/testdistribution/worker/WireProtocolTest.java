/*
 * Round-trips every message type through the two protocols: TypeRegistry, used between the build
 * side and the worker, and WireTypes, used between the worker and its forked JVM. Each message
 * must deserialize equal to itself, first alone and then as part of a stream holding all the
 * messages of that protocol in order, so the check rests on the value types' equals. One
 * TestPlanExecution and one ThrowablePlaceholder are built once and reused by both protocols. The
 * snapshot includes a ClientPath whose relative path and root are null, so null fields must also
 * survive.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessage.OutputDestination;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessageEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ExceptionDetails;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ExecutionLocation;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.LocalExecutionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.MustRunCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.MustRunTestPlan;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RemoteExecutionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RetryConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestExecutionRequest;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestInfo;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestOutcome;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlan;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanCollection;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelectionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelector;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.n.WireTypes;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ProcessedResourcePath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RemoteJavaVersion;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestPartition;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestWorkerConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkerShutdownMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.FileHash;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WireProtocolTest {

    /**
     * A fixed instant whose sub-second part is .123, so timestamps compare equal only if
     * millisecond precision survives the trip.
     */
    private static final Instant NOW = Instant.parse("2026-12-12T10:15:30.123Z");
    private static final TestId CLASS_ID = TestId.create("[engine:junit-jupiter]/[class:demo.CalcTest]");
    /**
     * The method id nests under CLASS_ID, as a test plan lists both a class and its methods.
     */
    private static final TestId METHOD_ID = TestId.create("[engine:junit-jupiter]/[class:demo.CalcTest]/[method:adds()]");

    @Test
    void hostAndForkMessagesRoundTrip() {
        // The placeholder is built from an exception with a cause, so whatever it keeps of the
        // cause chain has to survive serialization too.
        ThrowablePlaceholder failure = ThrowablePlaceholder.from(new IllegalStateException("boom", new java.io.IOException("disk")));
        // Insertion order is kept, so the same map is written both here and inside
        // TestExecutionRequest.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("junit.jupiter.execution.parallel.enabled", "false");
        parameters.put("p", "v");
        // Combines a valid plan, selection criteria with include, exclude and tag sets, a retry
        // config, the parameters and a final flag; both protocols reuse it.
        TestPlanExecution execution = TestPlanExecution.create(
                TestPlan.valid(set(CLASS_ID, METHOD_ID), set(ExecutionLocation.execution("remote"))),
                TestSelectionCriteria.create(set("demo.*"), set(), set("demo.Slow*"), set("fast"), set("slow", "db"), set(), set()),
                RetryConfig.normalized(2, 1, true), parameters, true);

        // what the build sends to the worker, and the worker's replies (TypeRegistry)
        WorkspaceSnapshot snapshot = WorkspaceSnapshot.create(
                Collections.singletonList(WorkspaceRoot.create("project", "/client/project")),
                Arrays.asList(
                        RequiredFile.create(ClientPath.create("/client/project/lib/a.jar", "lib/a.jar", "project"), false, FileHash.create("sha256", "ab12")),
                        RequiredFile.create(ClientPath.create("/home/u/.m2/b.jar", null, null), false, FileHash.create("sha256", "cd34"))),
                Collections.singletonList(ProcessedResourcePath.create("/client/project/build/resources", StandardCharsets.ISO_8859_1)),
                Collections.singletonList(DeclaredOutputPath.root(ClientPath.create("/client/project/build/out", "build/out", "project"), true)));
        // "@ID@" is passed as its own value and also appears inside a JVM argument; only the round
        // trip is checked here, not any replacement.
        TestWorkerConfig config = TestWorkerConfig.create("/client/project", Arrays.asList("/client/project/lib/a.jar", "/home/u/.m2/b.jar"),
                Collections.emptyList(), RemoteJavaVersion.create(17), Arrays.asList("-Xmx256m", "-Dsession=@ID@"),
                Collections.singletonMap("LANG", "C"), "@ID@", Duration.ofSeconds(30));
        // Eight messages: the three commands the worker receives, then its success, failure and
        // shutdown replies.
        assertRoundTrips(TypeRegistry.getRegistry(),
                OpenSessionCommand.create(SessionId.of(UUID.randomUUID()), snapshot, config),
                TestPartition.create(3, execution),
                CloseSessionCommand.create(),
                OpenSessionSuccess.create(),
                OpenSessionFailure.create(failure),
                CloseSessionSuccess.create(),
                CloseSessionFailure.create(failure),
                WorkerShutdownMessage.create("agent is shutting down"));

        // what the worker and its forked JVM send each other (WireTypes)
        TestSelector.ClassSelector classSelector = TestSelector.ClassSelector.create("demo.CalcTest");
        // The last entry is the model package's CloseSessionCommand, a different type from the
        // protocol one imported above, so it is written with its full name.
        assertRoundTrips(WireTypes.getTypes(),
                execution,
                execution.withTestPlan(TestPlan.failed(failure)),
                TestExecutionRequest.create(set("demo.CalcTest"), execution.getTestFilters(), parameters,
                        MustRunCriteria.create(set("demo.MustRun"), set()), LocalExecutionCriteria.create(set(), set("demo.Local")),
                        RemoteExecutionCriteria.create(set("demo.A", "demo.B"), set())),
                MustRunTestPlan.create(TestPlanCollection.create(TestPlan.validWithRetry(set(METHOD_ID), set(classSelector))), set(METHOD_ID)),
                TestStartedEvent.create(NOW, METHOD_ID, TestInfo.create(TestInfo.TestInfoType.TEST, "adds()", "adds", CLASS_ID), 1L),
                TimedConsoleMessage.create(NOW, METHOD_ID, OutputDestination.STD_ERR, "warning\n"),
                ConsoleMessageEvent.create(OutputDestination.STD_OUT, "started\n"),
                TestResultEvent.create(NOW, METHOD_ID, TestOutcome.create(TestOutcome.Status.FAILED, ExceptionDetails.create(failure))),
                TestFailureEvent.recoverableFailure(failure),
                AllTestsCompleted.create(false, 1, set(classSelector, TestSelector.MethodSelector.create("demo.CalcTest", "adds"),
                        TestSelector.TestIdSelector.create(METHOD_ID))),
                com.torronix.enterprise.testdistribution.worker.obfuscated.model.CloseSessionCommand.create());
    }

    /**
     * Covers both ways a protocol is used: whole messages as byte arrays, and a writer and reader
     * over streams.
     */
    private static void assertRoundTrips(Protocol<WorkerMessage> protocol, WorkerMessage... messages) {
        for (WorkerMessage message : messages) {
            // Equality after serialize then deserialize means every field, nested sets and maps
            // included, came back with equal values.
            assertEquals(message, protocol.deserialize(protocol.serialize(message)));
        }
        // the stream form carries several messages one after another
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All messages are written one after another into one buffer, with nothing between them
        // added by the test.
        Protocol.Writer<WorkerMessage> writer = protocol.writer(out);
        Arrays.stream(messages).forEach(writer::write);
        // The reader gets a copy of all the bytes written.
        Protocol.Reader<WorkerMessage> reader = protocol.reader(new ByteArrayInputStream(out.toByteArray()));
        for (WorkerMessage message : messages) {
            // Reads in write order; a reader that consumed bytes past the end of one message would
            // break the comparison of the next one.
            assertEquals(message, reader.read());
        }
    }

    /**
     * Needed on a generic varargs method to suppress the heap-pollution warning; it is private and
     * static, which the annotation requires.
     */
    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        // LinkedHashSet keeps argument order, so the sets are built the same way each run;
        // duplicate arguments would collapse into one element.
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
