/*
 * Receives serialized commands from the build side, decodes them and drives a test session through
 * open, execute and close, sending responses and progress back through the worker context. Until
 * start runs, the worker sits in a no-op state that ignores messages, shutdown requests and stop.
 * Start replaces it with an active state that owns a launcher, a workspace directory kept across
 * sessions, and the current session. Each command runs asynchronously on the session, and its
 * completion callback logs the outcome and serializes any response. Stop releases the session,
 * deletes the workspace and closes the launcher.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.agent.protocol.Worker;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.worker.obfuscated.closing.ResourceCloser;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.ForkingTestLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.SessionMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkerShutdownMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestPartition;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteTestWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteTestWorker.class);

    /**
     * Called on each start to create the launcher the active state owns; the public constructor
     * uses a forking launcher, while the package-private one accepts any factory.
     */
    private final Supplier<TestLauncher> launcherFactory;

    /**
     * Starts in the no-op state, so handle, initiateShutdown and stop do nothing until start has
     * run.
     */
    private WorkerState state = WorkerState.IDLE;

    public RemoteTestWorker() {
        this(ForkingTestLauncher::new);
    }

    RemoteTestWorker(Supplier<TestLauncher> launcherFactory) {
        this.launcherFactory = launcherFactory;
    }

    @Override
    public void start(WorkerContext context) {
        // Building the active state immediately reports that the worker is waiting for requests.
        state = new ActiveState(context, launcherFactory.get());
    }

    @Override
    public void handle(byte[] data) throws Exception {
        state.handle(data);
    }

    @Override
    public void initiateShutdown(String reason) {
        state.initiateShutdown(reason);
    }

    @Override
    public void stop() {
        state.stop();
    }

    // State machine reflecting the actions allowed in each of the worker's states
    private interface WorkerState {
        /**
         * Shared no-op instance: data arriving before start is dropped without being decoded.
         */
        WorkerState IDLE = new WorkerState() {
            @Override
            public void handle(byte[] data) {
            }

            @Override
            public void initiateShutdown(String reason) {
            }

            @Override
            public void stop() {
            }
        };

        void handle(byte[] data) throws IOException;

        void initiateShutdown(String reason);

        void stop();
    }

    /**
     * Workspace and session are volatile because completion callbacks that read and write them can
     * run on other threads than the one calling handle.
     */
    private static class ActiveState implements WorkerState {
        private final WorkerContext context;
        private final TestLauncher launcher;
        private volatile @Nullable WorkerWorkspace workspace;
        private volatile @Nullable TestWorkerSession session;

        ActiveState(WorkerContext context, TestLauncher launcher) {
            this.context = context;
            this.launcher = launcher;
            reportWaitingForRequests();
        }

        @Override
        public void handle(byte[] data) {
            // Message types other than the three checked below are decoded and logged, then
            // ignored.
            WorkerMessage message = TypeRegistry.getRegistry().deserialize(data);
            LOGGER.debug("Received message {}", message);
            if (message instanceof OpenSessionCommand) {
                openSession((OpenSessionCommand) message);
            } else if (message instanceof TestPartition) {
                executePartition((TestPartition) message);
            } else if (message instanceof CloseSessionCommand) {
                closeSession((CloseSessionCommand) message);
            }
        }

        @Override
        public void initiateShutdown(String reason) {
            // Shutdown only tells the build side why the worker stops; the resources are
            // released later, in stop.
            sendMessage(WorkerShutdownMessage.create(reason));
        }

        /**
         * Reuses the current workspace if its options match, otherwise replaces it; workspace
         * creation runs on the calling thread, so its failures propagate out of handle rather than
         * through the future.
         */
        private void openSession(OpenSessionCommand command) {
            WorkerWorkspace workspace = workspaceFor(command.getWorkspaceOptions());
            TestWorkerSession session = new TestWorkerSession(workspace, launcher, context, this::sendMessage);
            // Published under the same lock that releaseSession uses for its compare-and-clear, so
            // later partition and close commands find this session.
            synchronized (this) {
                this.session = session;
            }
            session.openSession(
                    command,
                    () -> {
                        reportOpeningSession();
                        LOGGER.info("Opening session {}", command.getSessionId());
                    }
            ).whenComplete((outcome, failure) -> handleResult(command, outcome, failure));
        }

        /**
         * With no open session, requireSession throws NullPointerException on the calling thread
         * before anything is submitted.
         */
        private void executePartition(TestPartition command) {
            requireSession().executePartition(
                    command,
                    () -> {
                        reportExecutingTests();
                        LOGGER.info("Executing partition {}", command.getPartitionNumber());
                    }
            ).whenComplete((outcome, failure) -> handleResult(command, outcome, failure));
        }

        private void closeSession(CloseSessionCommand command) {
            TestWorkerSession closing = requireSession();
            closing.closeSession(
                    () -> {
                        reportClosingSession();
                        LOGGER.info("Closing current session");
                    }
            ).whenComplete((outcome, failure) -> {
                // Only a workspace that was never prepared is deleted here; a prepared one is kept
                // so a following session with matching options can reuse it through workspaceFor.
                discardWorkspace(workspace -> !workspace.isPrepared()); // discard uninitialized workspace
                handleResult(command, outcome, failure);
                // The result is sent before the session is released, because shutdown stops the
                // executor that produced it. By then the build may have opened the next session, so
                // only the session that closed is released.
                releaseSession(closing);
            });
        }

        /**
         * A non-null outcome is logged and, if it carries a response, that response is sent and
         * progress returns to waiting; cancellation outcomes carry no response and leave progress
         * unchanged. A null outcome means the outcome handler itself threw, and that failure is
         * logged with the command.
         */
        private void handleResult(SessionMessage command, @Nullable TestWorkerSession.Outcome outcome, @Nullable Throwable failure) {
            if (outcome != null) {
                outcome.log(LOGGER);
                outcome.getResponse().ifPresent(message -> {
                    sendMessage(message);
                    reportWaitingForRequests();
                });
            } else {
                LOGGER.error("Error while processing {}", truncate(command.toString()), failure);
            }
        }

        private static String truncate(String value) {
            int maxLength = 15_000;
            // Caps logged command text at 15,000 characters: a longer string keeps its first
            // 14,999 characters plus an ellipsis, so the result is exactly 15,000 long.
            return value.length() > maxLength ? (value.substring(0, maxLength - 1) + "\u2026") : value;
        }

        /**
         * Throws NullPointerException when no session is registered, for example a partition
         * arriving before any open or after close released the session.
         */
        private TestWorkerSession requireSession() {
            return Objects.requireNonNull(session);
        }

        private void reportOpeningSession() {
            reportProgress(() -> "Opening session");
        }

        private void reportExecutingTests() {
            reportProgress(() -> "Executing tests");
        }

        private void reportClosingSession() {
            reportProgress(() -> "Closing session");
        }

        private void reportWaitingForRequests() {
            reportProgress(() -> "Waiting for test execution requests");
        }

        private void reportProgress(Supplier<String> workerProgressMessage) {
            context.getProgressListener().onWorkerProgress(workerProgressMessage);
        }

        /**
         * Serializes with the same registry that decodes incoming data; used for command responses
         * and, through the session callback, for test events and JVM output.
         */
        private void sendMessage(WorkerEvent message) {
            LOGGER.debug("Sending message {}", message);
            context.getBuildCommunicator().sendMessage(TypeRegistry.getRegistry().serialize(message));
        }

        @Override
        public void stop() {
            // Order: the session is shut down first, so its executor and forked JVM stop before
            // the workspace they use is deleted, and the launcher is closed last.
            ResourceCloser.closeAll(
                    this::releaseSession,
                    () -> discardWorkspace(workspace -> true), // delete workspace
                    launcher
            );
        }

        private void releaseSession() {
            // Reads the volatile field once so the null check and the release act on the same
            // session.
            TestWorkerSession current = session;
            if (current != null) {
                releaseSession(current);
            }
        }

        /**
         * Shutting down happens outside the lock because it can wait up to a minute; the field is
         * cleared only if it still refers to this session, so a session opened meanwhile stays
         * registered.
         */
        private void releaseSession(TestWorkerSession current) {
            current.shutdown();
            synchronized (this) {
                if (session == current) {
                    session = null;
                }
            }
        }

        /**
         * The field is cleared even when deletion fails, because deleteWorkspace logs and swallows
         * errors.
         */
        private void discardWorkspace(Predicate<WorkerWorkspace> shouldDiscard) {
            WorkerWorkspace current = workspace;
            if (current != null) {
                if (shouldDiscard.test(current)) {
                    deleteWorkspace(current);
                    workspace = null;
                }
            }
        }

        /**
         * Two sessions with equal options share one workspace and its prepared content; a session
         * with different options causes the old directory to be deleted and a new one created in a
         * fresh temporary directory.
         */
        private WorkerWorkspace workspaceFor(WorkspaceSnapshot workspaceOptions) {
            WorkerWorkspace current = workspace;
            if (current != null) {
                if (!current.matchesOptions(workspaceOptions)) {
                    deleteWorkspace(current);
                    current = null;
                }
            }
            if (current == null) {
                current = new WorkerWorkspace(createWorkspaceDirectory(), workspaceOptions);
                workspace = current;
            }
            return current;
        }

        private void deleteWorkspace(WorkerWorkspace workspace) {
            // Errors, including those from progress reporting, are logged as warnings and
            // swallowed so cleanup does not abort the caller.
            try {
                reportProgress(() -> "Deleting workspace");
                LOGGER.debug("Deleting temporary workspace in {}", workspace.getStorageRoot());
                workspace.cleanStorage();
            } catch (Exception e) {
                LOGGER.warn("Failed to delete workspace", e);
            }
        }

        private static Path createWorkspaceDirectory() {
            try {
                // Each call creates a new, uniquely named directory under the system temporary
                // location; an IOException is rethrown unchecked.
                return Files.createTempDirectory("test-distribution");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
