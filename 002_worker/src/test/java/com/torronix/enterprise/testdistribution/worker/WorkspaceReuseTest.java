/*
 * Runs open and close sessions through RemoteTestWorker with a stub TestLauncher to show when the
 * worker keeps a prepared workspace and when it builds a new one. One agent is shared by every
 * session, so its count of requested files grows only when a workspace fetches its files again.
 * Sessions go through runSession, which sends an open and then a close and expects a success reply
 * for each. Any partition would fail, because the stub's execute throws.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.example.LocalAgent;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaForkOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RemoteJavaVersion;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestWorkerConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sessions through the worker with a launcher that forks nothing: the working directory it is given
 * tells which workspace the session got.
 */
class WorkspaceReuseTest {

    @TempDir
    Path temp;

    /**
     * Shared across sessions, so getRequestedFiles accumulates and the tests compare running
     * totals.
     */
    private final LocalAgent agent = new LocalAgent(new PrintStream(OutputStream.nullOutputStream()));
    /**
     * A list that is safe for concurrent use, so entries added by launch are visible to the test
     * thread whichever thread calls launch.
     */
    private final List<Path> workingDirectories = new CopyOnWriteArrayList<>();
    /**
     * The supplier builds a new stub launcher each time it is called; nothing in the stub is
     * shared but the list.
     */
    private final RemoteTestWorker worker = new RemoteTestWorker(() -> new TestLauncher() {
        @Override
        public LauncherSession launch(SessionId sessionId, com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions forkOptions,
                                      com.torronix.enterprise.testdistribution.worker.obfuscated.execution.JvmOutputListener output) {
            // The cast assumes the worker passes JavaForkOptions; any other ForkOptions would
            // throw ClassCastException here.
            workingDirectories.add(((JavaForkOptions) forkOptions).getWorkingDirectory());
            return new LauncherSession() {
                @Override
                public com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestExecutionResult execute(
                        com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution command,
                        com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestEventListener listener) {
                    // No test sends a partition, so execute is never reached.
                    throw new UnsupportedOperationException();
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public void close() {
        }
    });

    @Test
    void keepsThePreparedWorkspaceWhileTheOptionsMatchAndRenewsItWhenTheyDiffer() throws Exception {
        // Matches the project root that clientProject creates under temp/client.
        Path project = temp.resolve("client/project");
        WorkspaceSnapshot snapshot = WorkerWorkspaceTest.clientProject(temp.resolve("client"), agent);
        worker.start(agent);
        try {
            runSession(snapshot, project);
            runSession(snapshot, project);
            // The first session requested all three required files; the second session added none.
            assertEquals(3, agent.getRequestedFiles().size(), "the second session finds the files in place");
            assertEquals(workingDirectories.get(0), workingDirectories.get(1));

            // Same roots but only the first required file and no resources or outputs, so the
            // snapshot no longer matches the prepared workspace.
            WorkspaceSnapshot otherSnapshot = WorkspaceSnapshot.create(snapshot.getWorkspaceRoots(), snapshot.getRequiredFiles().subList(0, 1),
                    Collections.emptyList(), Collections.emptyList());
            runSession(otherSnapshot, project);
            // Four is the first three plus a.jar again for the new workspace.
            assertEquals(4, agent.getRequestedFiles().size(), "a new workspace requests its files again");
            // The parent of a working directory is its workspace, so different parents mean a
            // different workspace.
            Path oldWorkspace = workingDirectories.get(0).getParent();
            assertNotEquals(oldWorkspace, workingDirectories.get(2).getParent());
            assertFalse(Files.exists(oldWorkspace), "the workspace that no longer matches is deleted");
            // resolveSibling("project") gives the project root in the new workspace, where the jar
            // has been delivered.
            assertTrue(Files.isRegularFile(workingDirectories.get(2).resolveSibling("project").resolve("lib/a.jar")));
        } finally {
            worker.stop();
        }
    }

    @Test
    void aWorkspaceWhoseOpenFailedRequestsItsFilesAgain() throws Exception {
        Path project = temp.resolve("client/project");
        // the files are offered to another agent only, so this agent has none of them at first;
        // with no declared outputs the close's output cleanup succeeds
        LocalAgent other = new LocalAgent(new PrintStream(OutputStream.nullOutputStream()));
        // Writes the project files and offers them to the other agent, so the hashes in the
        // snapshot refer to that agent.
        WorkspaceSnapshot full = WorkerWorkspaceTest.clientProject(temp.resolve("client"), other);
        WorkspaceSnapshot snapshot = WorkspaceSnapshot.create(full.getWorkspaceRoots(), full.getRequiredFiles(),
                full.getProcessedResourcePaths(), Collections.emptyList());
        worker.start(agent);
        try {
            worker.handle(TypeRegistry.getRegistry().serialize(OpenSessionCommand.create(SessionId.of(UUID.randomUUID()), snapshot, config(project))));
            // The open fails because this agent cannot supply any of the files.
            assertInstanceOf(OpenSessionFailure.class, agent.nextMessage(Duration.ofSeconds(20)));
            worker.handle(TypeRegistry.getRegistry().serialize(CloseSessionCommand.create()));
            // A close after a failed open answers with CloseSessionFailure.
            assertInstanceOf(CloseSessionFailure.class, agent.nextMessage(Duration.ofSeconds(20)));

            // The return value is ignored; the call rewrites the same files and offers them to
            // this agent, so it can now supply them for the unchanged snapshot.
            WorkerWorkspaceTest.clientProject(temp.resolve("client"), agent);
            runSession(snapshot, project);
            // Six means the three files were requested in each of the two opens, so the workspace
            // of the failed open was not reused.
            assertEquals(6, agent.getRequestedFiles().size(), "the files are requested again");
            assertTrue(Files.isRegularFile(workingDirectories.get(0).resolveSibling("project").resolve("lib/a.jar")));
        } finally {
            worker.stop();
        }
    }

    private static TestWorkerConfig config(Path project) {
        // No classpath entries and no JVM arguments; the stub launcher never starts a JVM with
        // them.
        return TestWorkerConfig.create(project.toString(), Collections.emptyList(), Collections.emptyList(),
                RemoteJavaVersion.create(17), Collections.emptyList(), Collections.emptyMap(), "@ID@", Duration.ofSeconds(5));
    }

    /**
     * Each command expects exactly one reply within 20 seconds, so a missing or extra reply fails
     * this session or the next.
     */
    private void runSession(WorkspaceSnapshot snapshot, Path project) throws Exception {
        worker.handle(TypeRegistry.getRegistry().serialize(OpenSessionCommand.create(SessionId.of(UUID.randomUUID()), snapshot, config(project))));
        assertInstanceOf(OpenSessionSuccess.class, agent.nextMessage(Duration.ofSeconds(20)));
        worker.handle(TypeRegistry.getRegistry().serialize(CloseSessionCommand.create()));
        assertInstanceOf(CloseSessionSuccess.class, agent.nextMessage(Duration.ofSeconds(20)));
    }
}
