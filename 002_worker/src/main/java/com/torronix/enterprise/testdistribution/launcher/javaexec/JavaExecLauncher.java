/*
 * Builds a java command line from fork options, starts it as a child process, and returns a
 * ForkedJvm that owns that process and a loopback server socket on a port chosen by the system.
 * The child gets the main class, the loopback host address and that port as its last arguments.
 * The caller then calls connect to accept the child's socket, runs work through runWhileAlive, and
 * ends with waitForExit or close. Every ForkedJvm from one launcher submits its actions to the
 * launcher's shared executor, and closing the launcher stops that executor and the process
 * launcher.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent.ExecutorFactory;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessage.OutputDestination;
import com.torronix.enterprise.testdistribution.worker.obfuscated.net.SocketAcceptor;
import com.torronix.enterprise.testdistribution.worker.obfuscated.process.CommandLine;
import com.torronix.enterprise.testdistribution.worker.obfuscated.process.ProcessEnvironment;
import com.torronix.enterprise.testdistribution.worker.obfuscated.process.ProcessLauncher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Starts JVMs that run a main class and connect back to this one over a loopback socket. The main
 * class gets the host and port to connect to as its two arguments.
 */
public class JavaExecLauncher implements AutoCloseable {
    /**
     * How long a started JVM has to connect back.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(60);
    /**
     * connect and runWhileAlive wait in slices of this length and check between slices whether the
     * process is still alive, so a JVM that dies is noticed within about 200 ms.
     */
    private static final Duration POLL_INTERVAL = Duration.ofMillis(200);
    /**
     * Once the process is seen dead, or the action has failed, this is how long the action may
     * still finish, or the process may report its exit, before the exit is treated as the failure.
     */
    private static final Duration EXIT_GRACE = Duration.ofSeconds(2);
    /**
     * Classes whose jars (or class folders) the forked JVM needs beside the test class path: the
     * launcher itself with its wire protocol, and the JUnit Platform launcher.
     */
    private static final List<String> LAUNCHER_CLASSES = List.of(
            "com.torronix.enterprise.testdistribution.launcher.forked.LauncherMain",
            "com.esotericsoftware.kryo.kryo5.Kryo",
            "org.junit.platform.launcher.core.LauncherFactory",
            "org.junit.platform.engine.TestEngine",
            "org.junit.platform.commons.util.ReflectionUtils",
            "org.opentest4j.AssertionFailedError"
    );

    /**
     * Shared by every JVM this launcher starts and closed together with the launcher.
     */
    private final ProcessLauncher processLauncher = new ProcessLauncher();
    /**
     * Runs the actions given to runWhileAlive; shutdownNow in close interrupts any that are still
     * running.
     */
    private final ExecutorService executor = ExecutorFactory.newNamedExecutor("TestDistribution-ForkedJvm-%s");

    /**
     * The argument order is: the JVM arguments, then the optional tmpdir, the optional module path
     * and -cp, and last the main class, host and port. The main class has to follow every JVM
     * option, because java treats the first non-option argument as the main class and passes
     * everything after it to the program.
     */
    public ForkedJvm launch(ForkOptions options, String mainClass, BiConsumer<OutputDestination, String> outputConsumer) {
        ServerSocket serverSocket = null;
        try {
            // Port 0 lets the system pick a free port, and a backlog of 1 is enough because only
            // the single child connects. Binding to the loopback address keeps the socket
            // reachable from this machine only.
            serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // The test class path comes first. plus appends only the launcher entries it does not
            // already hold, so a jar that is already on the test class path keeps its original
            // position.
            Classpath classpath = options.getClasspath().plus(launcherClasspath());
            CommandLine.Builder command = CommandLine.builder(options.getJavaExecutable().getExecutable())
                    .addArgs(options.getJvmArgs());
            if (options.getTemporaryDirectory() != null) {
                command.addArg("-Djava.io.tmpdir=" + options.getTemporaryDirectory());
            }
            if (!options.getModulePath().isEmpty()) {
                command.addArg("--module-path").addArg(options.getModulePath().asPathString());
            }
            // Copied so that CLASSPATH can be added without changing the options' own map, which
            // JavaForkOptions hands out as unmodifiable.
            Map<String, String> environment = new LinkedHashMap<>(options.getEnvironmentOverrides());
            List<String> mainArgs = List.of(mainClass, InetAddress.getLoopbackAddress().getHostAddress(), String.valueOf(serverSocket.getLocalPort()));
            // Estimates the full command length as the arguments built so far, plus the class path
            // string, plus 100 characters of slack for -cp, the main class, host, port and
            // separators. For example, 2,000 characters of arguments and a 30,000-character class
            // path give 32,100, which is compared against the limit.
            int length = command.build().toCommandLine().stream().mapToInt(String::length).sum() + classpath.asPathString().length() + 100;
            if (length > CommandLine.maxCommandLength) {
                // Too long for the command line: the java command also reads the class path from
                // the CLASSPATH environment variable.
                environment.put("CLASSPATH", classpath.asPathString());
            } else {
                // Short enough, so the class path goes on the command line and the environment
                // stays as it was.
                command.addArg("-cp").addArg(classpath.asPathString());
            }
            command.addArgs(mainArgs);
            // The environment passed here wraps the copied map, so any CLASSPATH entry added above
            // reaches the child.
            ProcessLauncher.RunningProcess process = processLauncher.launch(command.build(), environment(options, environment), outputConsumer);
            return new ForkedJvm(process, serverSocket, options.getShutdownTimeout());
        } catch (IOException | RuntimeException e) {
            // Releases the port when the start fails. serverSocket is still null if the
            // constructor itself threw, and closeQuietly skips null.
            closeQuietly(serverSocket);
            // An ExecException thrown by launcherClasspath is caught as a RuntimeException and
            // wrapped again with the main class and executable.
            throw new ExecException("Failed to start JVM with main class " + mainClass + " using " + options.getJavaExecutable(), e);
        }
    }

    @Override
    public void close() {
        // After this, runWhileAlive on any ForkedJvm from this launcher can no longer submit work
        // to the executor.
        executor.shutdownNow();
        processLauncher.close();
    }

    /**
     * Takes the working directory and the removals from the options, but the overrides from the
     * given map, which may hold the added CLASSPATH.
     */
    private static ProcessEnvironment environment(ForkOptions options, Map<String, String> environment) {
        return new ProcessEnvironment() {
            @Override
            public Path getWorkingDirectory() {
                return options.getWorkingDirectory();
            }

            @Override
            public Map<String, String> getEnvironmentOverrides() {
                return environment;
            }

            @Override
            public Set<String> getEnvironmentRemovals() {
                return options.getEnvironmentRemovals();
            }
        };
    }

    /**
     * Resolves each class's code source location, meaning its jar or class folder, into a path. A
     * class with no code source makes getCodeSource return null, which leads to the
     * NullPointerException caught below.
     */
    private static Classpath launcherClasspath() {
        List<Path> entries = new ArrayList<>();
        for (String className : LAUNCHER_CLASSES) {
            try {
                CodeSource codeSource = Class.forName(className).getProtectionDomain().getCodeSource();
                entries.add(Paths.get(codeSource.getLocation().toURI()));
            } catch (ClassNotFoundException | URISyntaxException | NullPointerException e) {
                throw new ExecException("Cannot locate " + className + " for the forked JVM's class path", e);
            }
        }
        // Several of these classes may sit in the same jar, so distinct drops repeats and keeps
        // the first one seen.
        return Classpath.of(entries.stream().distinct().collect(Collectors.toList()));
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing left to do
            }
        }
    }

    /**
     * A started JVM: connect once, run work while it lives, then wait for it to exit or kill it.
     */
    public class ForkedJvm implements AutoCloseable {
        private final ProcessLauncher.RunningProcess process;
        private final ServerSocket serverSocket;
        private final Duration shutdownTimeout;

        /**
         * Takes ownership of the server socket, which close releases.
         */
        ForkedJvm(ProcessLauncher.RunningProcess process, ServerSocket serverSocket, Duration shutdownTimeout) {
            this.process = process;
            this.serverSocket = serverSocket;
            this.shutdownTimeout = shutdownTimeout;
        }

        /**
         * Waits for the JVM to connect back; fails at once when it exits first.
         */
        public Socket connect() throws IOException, TimeoutException, InterruptedException {
            // A single 60-second deadline covers every accept slice, which comes to about 300
            // polls of 200 ms each.
            long deadline = System.nanoTime() + CONNECT_TIMEOUT.toNanos();
            while (System.nanoTime() < deadline) {
                // Thread.interrupted clears the flag; the check runs once per slice so that an
                // interrupt ends the wait within one poll.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                try {
                    // A SocketTimeoutException means nobody connected during this slice.
                    return SocketAcceptor.acceptWithTimeout(serverSocket, Optional.of(POLL_INTERVAL));
                } catch (SocketTimeoutException e) {
                    // With the process gone, no connection can arrive, so the wait fails at once
                    // instead of running until the deadline.
                    if (!process.getProcess().isAlive()) {
                        throw exited("before connecting", null);
                    }
                }
            }
            // The process is left running; the caller still has to close this ForkedJvm.
            throw new TimeoutException("JVM did not connect within " + CONNECT_TIMEOUT.getSeconds() + " seconds");
        }

        /**
         * Runs the action on another thread and returns its result, unless the JVM exits first.
         */
        public <T> T runWhileAlive(Callable<T> action) throws InterruptedException, TimeoutException, IOException {
            Future<T> result = executor.submit(action);
            try {
                while (true) {
                    try {
                        // Each timed get gives the loop a chance to check whether the process is
                        // still alive.
                        return result.get(POLL_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        if (!process.getProcess().isAlive()) {
                            // The action may still finish with what the JVM sent before it exited.
                            try {
                                // The process is dead, but the action gets EXIT_GRACE more to
                                // return a result it may already have received.
                                return result.get(EXIT_GRACE.toMillis(), TimeUnit.MILLISECONDS);
                            } catch (TimeoutException stillRunning) {
                                throw exited("unexpectedly", null);
                            }
                        }
                    }
                }
            } catch (ExecutionException e) {
                // A JVM that dies ends the connection too, so the action fails: the exit is the
                // failure to report.
                if (process.getProcess().waitFor(EXIT_GRACE.toMillis(), TimeUnit.MILLISECONDS)) {
                    throw exited("unexpectedly", e.getCause());
                }
                // The process is still alive after the grace period, so the action's own failure
                // is reported, unwrapped from the ExecutionException.
                throw rethrow(e.getCause());
            } finally {
                // Interrupts the action if it is still running when this method throws; once the
                // action has completed, this has no effect.
                result.cancel(true);
            }
        }

        /**
         * Returns the exception instead of throwing it, so callers can write throw exited(...) and
         * the compiler sees the branch end.
         */
        private ExecException exited(String when, Throwable cause) throws InterruptedException {
            return new ExecException("JVM exited " + when + " with exit code " + process.awaitExitCode(), cause);
        }

        /**
         * Never returns normally. IOException, TimeoutException, InterruptedException and
         * RuntimeException are thrown as they are, and anything else, including an Error, is
         * wrapped in an ExecException.
         */
        private RuntimeException rethrow(Throwable failure) throws TimeoutException, IOException, InterruptedException {
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            if (failure instanceof TimeoutException) {
                throw (TimeoutException) failure;
            }
            if (failure instanceof InterruptedException) {
                throw (InterruptedException) failure;
            }
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            throw new ExecException("Failed while the JVM was running", failure);
        }

        /**
         * Waits up to the shutdown timeout for the JVM to exit, then kills it.
         */
        public int waitForExit() throws InterruptedException {
            // An empty result means the JVM was still running when shutdownTimeout ran out.
            Optional<Integer> exitCode = process.waitForExit(shutdownTimeout);
            if (exitCode.isPresent()) {
                return exitCode.get();
            }
            try {
                // destroy reports a kill that did not take effect by throwing a TimeoutException.
                process.destroy();
            } catch (TimeoutException e) {
                throw new ExecException("JVM did not exit within " + shutdownTimeout + " and could not be killed", e);
            }
            // After the kill, this returns the killed process's exit code.
            return process.awaitExitCode();
        }

        /**
         * Kills the JVM if it still runs and stops accepting connections.
         */
        @Override
        public void close() throws InterruptedException {
            try {
                // The finally block closes the server socket even when destroy throws.
                process.destroy();
            } catch (TimeoutException e) {
                throw new ExecException("Failed to stop JVM", e);
            } finally {
                closeQuietly(serverSocket);
            }
        }
    }
}
