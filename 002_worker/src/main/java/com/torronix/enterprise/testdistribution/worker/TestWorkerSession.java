/*
 * Runs one session of forked test execution: opening forks a test JVM with options translated into
 * the local workspace, each partition runs tests in that JVM and streams events back, and closing
 * shuts the JVM, sends output files back if any partition ran, and cleans the outputs. All three
 * operations run on an executor owned by this session. Each returns a future whose handler maps
 * success, failure or cancellation to an Outcome holding a response event and a log message.
 * Shutdown stops the executor and closes any JVM still open, after which the session cannot run
 * further commands.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.enterprise.testdistribution.buildenv.jvm.JavaVersion;
import com.torronix.enterprise.testdistribution.launcher.javaexec.Classpath;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ExecException;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecutable;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaForkOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent.ExecutorFactory;
import com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent.FailureUnwrapper;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.JvmOutputListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestEventListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestExecutionResult;
import com.torronix.enterprise.testdistribution.worker.obfuscated.execution.TestLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestPartition;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestWorkerConfig;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings(
        value = "SECPTI",
        justification = "Reading files at user specified location is intentional"
)
class TestWorkerSession {

    private static final Logger LOG = LoggerFactory.getLogger(TestWorkerSession.class);

    /**
     * Set as soon as any partition starts, even one that then fails; closing sends output files
     * back only when it is set.
     */
    private final AtomicBoolean testsExecuted = new AtomicBoolean();
    /**
     * Each session has its own executor; shutdown stops it for good, so later submissions to this
     * session are rejected.
     */
    private final ExecutorService executor = ExecutorFactory.create("TestDistributionWorker");
    private final WorkerWorkspace workspace;
    private final TestLauncher launcher;
    private final WorkerContext context;
    private final JvmOutputListener messageSink;
    private final TestEventListener eventHandler;
    /**
     * Set by open and cleared only after a successful close; volatile because it is written on the
     * executor and read by shutdown from another thread.
     */
    private volatile @Nullable TestLauncher.LauncherSession openSession;

    TestWorkerSession(WorkerWorkspace workspace, TestLauncher launcher, WorkerContext context, Consumer<WorkerEvent> messageCallback) {
        this.workspace = workspace;
        this.launcher = launcher;
        this.context = context;
        // Output from the forked JVM goes to the same callback as test events.
        this.messageSink = messageCallback::accept;
        // Every test event goes both to the build side and to progress reporting.
        this.eventHandler = createEventHandler(messageCallback, context.getProgressListener());
    }

    private static TestEventListener createEventHandler(Consumer<WorkerEvent> messageCallback, WorkerProgressListener progressListener) {
        return TestEventListener.composite(
                new MessageForwarder(messageCallback),
                new TestEventReporter(progressListener)
        );
    }

    CompletableFuture<Outcome> openSession(OpenSessionCommand command, Runnable whenStarted) {
        return
                CompletableFuture.runAsync(() -> {
                    // whenStarted runs on the executor, so progress is reported when the command
                    // actually begins rather than when it is queued.
                    whenStarted.run();
                    try {
                        JavaForkOptions forkOptions = toForkOptions(command.getForkOptions());
                        // The workspace is prepared and the working directory created before the
                        // launch, because the launch options already point into that directory.
                        prepareWorkspace(forkOptions.getWorkingDirectory());
                        if (openSession != null) {
                            throw new IllegalStateException("There's already an open session");
                        }
                        context.getProgressListener().onWorkerProgress(() -> "Forking test JVM");
                        openSession = launcher.launch(command.getSessionId(), forkOptions, messageSink);
                    } catch (InterruptedException e) {
                        // An interrupt while preparing or launching becomes a
                        // CancellationException, which the handler reports as cancelled instead of
                        // failed.
                        throw new CancellationException();
                    }
                }, executor)
                .handle((v, e) -> resolveOutcome("opening session", e, Outcome::openSucceeded, Outcome::openFailed));
    }

    CompletableFuture<Outcome> executePartition(TestPartition command, Runnable whenStarted) {
        return
                CompletableFuture.supplyAsync(() -> {
                    whenStarted.run();
                    try {
                        testsExecuted.set(true);
                        // Without an open session this throws NullPointerException, which becomes
                        // an unrecoverable test failure outcome.
                        return requireOpenSession().execute(command.getExecuteTestsCommand(), eventHandler);
                    } catch (InterruptedException e) {
                        throw new CancellationException();
                    }
                }, executor)
                .handle((result, e) -> resolveOutcomeWith("executing partition", result, e, Outcome::fromExecutionResult, Outcome::testsFailed));
    }

    CompletableFuture<Outcome> closeSession(Runnable whenStarted) {
        return
                CompletableFuture.runAsync(() -> {
                    whenStarted.run();
                    try {
                        requireOpenSession().close();
                        // Cleared only after close succeeds, so a JVM whose close failed is still
                        // closed later by shutdown.
                        openSession = null;
                        finishWorkspace();
                    } finally {
                        // Runs whether closing and sending outputs succeeded or not.
                        clearOutputFiles();
                    }
                }, executor)
                .handle((v, e) -> resolveOutcome("closing session", e, Outcome::closeSucceeded, Outcome::closeFailed));
    }

    private static Outcome resolveOutcome(String operation, @Nullable Throwable failure, Supplier<Outcome> onSuccess, Function<Throwable, Outcome> onFailure) {
        // Adapter for operations without a result: null is passed as the result and ignored on
        // success.
        return resolveOutcomeWith(operation, null, failure, (Void ignored) -> onSuccess.get(), onFailure);
    }

    private static <T> Outcome resolveOutcomeWith(String operation, @Nullable T result, @Nullable Throwable failure, Function<T, Outcome> onSuccess, Function<Throwable, Outcome> onFailure) {
        if (failure == null) {
            // A normal completion seen on an interrupted thread still counts as cancelled.
            if (Thread.currentThread().isInterrupted()) {
                return Outcome.cancelled(operation);
            } else {
                return onSuccess.apply(result);
            }
        } else {
            // The failure is unwrapped by FailureUnwrapper before the type check, so only the
            // unwrapped cause decides between cancelled and failed.
            Throwable cause = FailureUnwrapper.unwrap(failure);
            if (cause instanceof CancellationException) {
                return Outcome.cancelled(operation);
            } else {
                return onFailure.apply(cause);
            }
        }
    }

    void shutdown() {
        // Interrupts running work first; interrupted open and execute steps then resolve as
        // cancelled.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                LOG.error("Remote test execution was not properly terminated");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the JVM session below is still closed.
            Thread.currentThread().interrupt();
        }
        TestLauncher.LauncherSession launcherSession = openSession;
        if (launcherSession != null) {
            try {
                launcherSession.close();
            } catch (ExecException ignored) {
                // deliberately not logged
            } catch (Exception e) {
                LOG.error("Failed to close session", e);
            }
        }
    }

    private JavaForkOptions toForkOptions(TestWorkerConfig remoteForkOptions) {
        int majorVersion = remoteForkOptions.getJavaVersion().getMajorVersion();
        // The Java executable comes from the local installation matching the requested major
        // version; the working directory, classpath and module path are resolved inside the
        // workspace, and path references in JVM arguments and environment values are rewritten.
        return JavaForkOptions.of(
                JavaExecutable.of(context.getBuildEnvironment().getJavaInstallation(JavaVersion.ofMajorVersion(majorVersion)).getJava(), majorVersion),
                workspace.resolveWorkingDir(remoteForkOptions.getWorkingDirectory()),
                toClasspath(remoteForkOptions.getRuntimeClasspath()),
                toClasspath(remoteForkOptions.getModulePath()),
                mapJvmArgs(remoteForkOptions.getJvmArgs()),
                mapEnvironment(remoteForkOptions.getEnvironment()),
                Collections.emptySet(),
                remoteForkOptions.getSessionIdPlaceholder(),
                remoteForkOptions.getForkedVMShutdownTimeout(),
                temporaryDirectory()
        );
    }

    /**
     * Returns null when the property is missing or reading it throws, such as a SecurityException,
     * so the fork gets no temporary directory instead of failing.
     */
    private static @Nullable Path temporaryDirectory() {
        try {
            String path = System.getProperty("java.io.tmpdir");
            if (path == null) {
                LOG.debug("System property 'java.io.tmpdir' is not set and will not be propagated to the forked JVM.");
                return null;
            }
            return Paths.get(path);
        } catch (Exception e) {
            LOG.error("Failed to read the value of system property 'java.io.tmpdir'.", e);
            return null;
        }
    }

    private TestLauncher.LauncherSession requireOpenSession() {
        return Objects.requireNonNull(openSession);
    }

    private void prepareWorkspace(Path workingDir) throws InterruptedException {
        // Preparation happens once per workspace; later sessions sharing it only make sure their
        // working directory exists.
        if (!workspace.isPrepared()) {
            LOG.debug("Creating temporary workspace in {}", workspace.getStorageRoot());
            workspace.prepare(context.getBuildCommunicator(), context.getProgressListener());
        }
        createWorkingDirectory(workingDir);
    }

    private static void createWorkingDirectory(Path workingDir) {
        try {
            // Succeeds without change when the directory already exists.
            Files.createDirectories(workingDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create working directory " + workingDir, e);
        }
    }

    private Classpath toClasspath(List<String> runtimeClasspath) {
        return Classpath.of(runtimeClasspath.stream().map(workspace::resolvePath).collect(Collectors.toList()));
    }

    private List<String> mapJvmArgs(List<String> jvmArgs) {
        return jvmArgs.stream().map(workspace::rewritePath).collect(Collectors.toList());
    }

    private Map<String, String> mapEnvironment(Map<String, String> environment) {
        // Keys are kept as they are; only values are rewritten.
        return environment.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> workspace.rewritePath(e.getValue())));
    }

    private void finishWorkspace() {
        // A session that only opened and closed sends nothing back.
        if (testsExecuted.get()) {
            workspace.sendOutputFiles(context.getBuildCommunicator(), context.getProgressListener());
        }
    }

    private void clearOutputFiles() {
        // Failures are only logged, because an exception thrown from the finally block would
        // replace the close outcome.
        try {
            context.getProgressListener().onWorkerProgress(() -> "Deleting output files from workspace");
            workspace.cleanOutputs();
        } catch (Exception e) {
            LOG.warn("Failed to delete output files from workspace", e);
        }
    }

    /**
     * Pairs the response to send, which is null for cancellation, with a log message, level and
     * cause. Only unrecoverable test failures are logged as errors; failed open and close carry
     * their cause but are logged at info.
     */
    static class Outcome {
        private final @Nullable WorkerEvent response;
        private final String message;
        private final boolean logAsError;
        private final @Nullable Throwable cause;

        private Outcome(@Nullable WorkerEvent response, String message) {
            this(response, message, false, null);
        }

        private Outcome(@Nullable WorkerEvent response, String message, boolean logAsError, @Nullable Throwable cause) {
            this.response = response;
            this.message = message;
            this.logAsError = logAsError;
            this.cause = cause;
        }

        Optional<WorkerEvent> getResponse() {
            return Optional.ofNullable(response);
        }

        void log(Logger logger) {
            if (logAsError) {
                logger.error(message, cause);
            } else {
                logger.info(message, cause);
            }
        }

        static Outcome cancelled(String operation) {
            return new Outcome(null, "Cancelled while " + operation);
        }

        static Outcome openSucceeded() {
            return new Outcome(OpenSessionSuccess.create(), "Opening session succeeded");
        }

        static Outcome openFailed(Throwable reason) {
            return new Outcome(OpenSessionFailure.create(ThrowablePlaceholder.from(reason)), "Opening session failed", false, reason);
        }

        static Outcome fromExecutionResult(TestExecutionResult testExecutionResult) {
            // fold sends the result to one of the two factories below: a completion event becomes
            // a passed outcome, a placeholder failure becomes a recoverable failure.
            return testExecutionResult.fold(Outcome::testsPassed, Outcome::testsRecoverableFailure);
        }

        private static Outcome testsPassed(AllTestsCompleted event) {
            String status = event.isPassed() ? "all tests passed" : "some tests failed";
            // With 2 retries and a failing run the message reads "Executing tests succeeded (some
            // tests failed, with 2 retries)"; with 0 retries the suffix is empty.
            String retriesText = event.getRetries() > 0 ? String.format(", with %d retries", event.getRetries()) : "";
            return new Outcome(event, String.format("Executing tests succeeded (%s%s)", status, retriesText));
        }

        private static Outcome testsRecoverableFailure(ThrowablePlaceholder failure) {
            return testsFailure(TestFailureEvent.recoverableFailure(failure), null);
        }

        static Outcome testsFailed(Throwable reason) {
            return testsFailure(TestFailureEvent.unrecoverableFailure(ThrowablePlaceholder.from(reason)), reason);
        }

        private static Outcome testsFailure(TestFailureEvent testExecutionFailed, @Nullable Throwable reason) {
            // A recoverable failure has no throwable here and is logged at info; an unrecoverable
            // one has its reason and is logged as an error.
            return new Outcome(testExecutionFailed, "Executing tests failed", reason != null, reason);
        }

        static Outcome closeSucceeded() {
            return new Outcome(CloseSessionSuccess.create(), "Closing session succeeded");
        }

        static Outcome closeFailed(Throwable reason) {
            return new Outcome(CloseSessionFailure.create(ThrowablePlaceholder.from(reason)), "Closing session failed", false, reason);
        }
    }
}
