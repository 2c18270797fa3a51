/*
 * Runs test plans in a separately forked JVM, one session per launch, and talks to it over a
 * socket using the wire protocol's message reader and writer. A launch first substitutes the
 * session id into the JVM arguments, then starts the launcher main class, connects, and builds the
 * writer and reader in that order. Each output line from the forked JVM goes into a bounded
 * per-stream buffer and is also relayed to the caller's listener. The tail of those buffers is
 * appended to every failure message. Any failure while starting or executing closes the session
 * before the exception is thrown.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ExecException;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessage.OutputDestination;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessageEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.n.WireTypes;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.Protocol;
import com.torronix.enterprise.testdistribution.worker.obfuscated.exceptions.ExceptionCopier;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class ForkingTestLauncher implements TestLauncher {
    /**
     * Shared by every session this instance creates; closing the launcher closes it.
     */
    private final JavaExecLauncher launcher = new JavaExecLauncher();

    @Override
    public void close() {
        launcher.close();
    }

    @Override
    public LauncherSession launch(SessionId sessionId, ForkOptions forkOptions, JvmOutputListener testJvmOutputHandler) throws InterruptedException {
        // For example, with placeholder "@id@", an argument "-Dsession=@id@" becomes "-Dsession="
        // followed by the session id's string form.
        ForkOptions launcherMainForkOptions = forkOptions.withJvmArgs(ArgumentReplacer.replacePlaceholders(forkOptions.getJvmArgs(), forkOptions.getSessionIdPlaceholder(), sessionId.toString()));
        ForkedSession session = new ForkedSession(sessionId);
        // If start fails, it has already closed the session and the exception propagates, so the
        // caller never receives a half-started session.
        session.start(launcherMainForkOptions, testJvmOutputHandler);
        return session;
    }

    /**
     * The jvmHandle field doubles as the open flag: it is null before start succeeds and after
     * close.
     */
    class ForkedSession implements LauncherSession {
        /**
         * Holds one buffer each for STD_OUT and STD_ERR, filled by the launch output callback and
         * read only when building failure messages.
         */
        private final Map<OutputDestination, OutputBuffer> buffers = newBuffers();
        private final SessionId sessionId;
        private @Nullable
        JavaExecLauncher.ForkedJvm jvmHandle;
        private @Nullable
        Socket socket;
        private @Nullable
        Protocol.Writer<? super WorkerMessage> messageWriter;
        private @Nullable
        Protocol.Reader<? extends WorkerMessage> messageReader;

        ForkedSession(SessionId sessionId) {
            this.sessionId = sessionId;
        }

        void start(ForkOptions forkOptions, JvmOutputListener testJvmOutputHandler) throws InterruptedException {
            // Thread.interrupted clears the flag, so an interrupt that was pending before the fork
            // is reported exactly once as an InterruptedException.
            checkInterrupted();
            try {
                // The output callback looks up the buffer by destination; both destinations are
                // always present in the map, so the lookup finds one.
                jvmHandle = launcher.launch(forkOptions.withJvmArgs(forkOptions.getJvmArgs()),
                        "com.torronix.enterprise.testdistribution.launcher.forked.LauncherMain",
                        (destination, output) -> relayOutput(buffers.get(destination), destination, output, testJvmOutputHandler));

                socket = jvmHandle.connect();

                // Connect to the JVM with TCP.
                // Communication to the JVM is done via message serialized objects.
                Protocol protocol = WireTypes.getTypes();
                messageWriter = protocol.writer(socket.getOutputStream());
                messageReader = protocol.reader(socket.getInputStream());
            } catch (ExecException | TimeoutException e) {
                // If the launch itself failed, jvmHandle is still null, so the close inside
                // closeWithSuppressed returns at once.
                throw closeWithSuppressed(wrapFailure(e, RuntimeException::new, "Failed to fork test JVM"));
            } catch (IOException | RuntimeException e) {
                throw closeWithSuppressed(new RuntimeException(withBufferedOutput("Failed to fork test JVM"), e));
            }
        }

        @Override
        public TestExecutionResult execute(TestPlanExecution command, TestEventListener listener) throws InterruptedException {
            try {
                // When the session is closed, this throws a NullPointerException carrying the
                // "Launcher session closed" message. The RuntimeException branch below catches it
                // and wraps it with the "Failure during test execution" message and the buffered
                // output.
                return Objects.requireNonNull(jvmHandle, "Launcher session closed")
                        .runWhileAlive(() -> {
                            // Send the test plan to the JVM.
                            Objects.requireNonNull(messageWriter).write(command);
                            // Waits for the test JVM to send task related messages.
                            // Upon receiving a status signal the appropriate listener implementation is called.
                            // When a TestExecutionResult is ready, exit the read loop.
                            return new ResultReader(listener).readResult(Objects.requireNonNull(messageReader));
                        });
            } catch (ExecException | TimeoutException e) {
                throw closeWithSuppressed(wrapFailure(e, RuntimeException::new, "Failure during test execution"));
            } catch (IOException | RuntimeException e) {
                throw closeWithSuppressed(new RuntimeException(withBufferedOutput("Failure during test execution"), e));
            }
        }

        /**
         * Closes the session but still returns the original failure for the caller to throw. An
         * ExecException from close is dropped; any other exception is attached as suppressed.
         */
        private RuntimeException closeWithSuppressed(RuntimeException e) {
            try {
                close();
            } catch (ExecException ignored) {
            } catch (Exception anythingElse) {
                e.addSuppressed(anythingElse);
            }
            return e;
        }

        @Override
        public void close() {
            // This early return makes repeated close calls no-ops.
            if (isClosed()) {
                return;
            }
            // The try-with-resources closes the JVM handle even when no socket is connected.
            try (JavaExecLauncher.ForkedJvm handle = Objects.requireNonNull(jvmHandle)) {
                if (socket != null && socket.isConnected()) {
                    try {
                        // Sends the close command before waiting for exit, so the forked JVM can
                        // shut down on its own. The socket is closed even if the write or the wait
                        // fails.
                        Objects.requireNonNull(messageWriter).write(CloseSessionCommand.create());
                        handle.waitForExit();
                    } finally {
                        socket.close();
                    }
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag, because close cannot throw InterruptedException.
                Thread.currentThread().interrupt();
            } catch (ExecException e) {
                throw wrapFailure(e, ExecException::new, "Failure closing session");
            } catch (Exception e) {
                throw new RuntimeException(withBufferedOutput("Failure closing session"), e);
            } finally {
                // All fields are cleared even when closing failed, so the session reads as closed
                // afterwards.
                messageReader = null;
                messageWriter = null;
                socket = null;
                jvmHandle = null;
            }
        }

        public boolean isClosed() {
            return jvmHandle == null;
        }

        private <T extends Exception> T wrapFailure(Exception e, BiFunction<String, Throwable, T> creator, String msg) {
            // Copies the exception through the given constructor and rewrites its message as "msg:
            // original", followed by the buffered output.
            return ExceptionCopier.copy(e, creator, s -> withBufferedOutput(String.format("%s: %s", msg, s)));
        }

        private String withBufferedOutput(String msg) {
            return msg + describeOutput(buffers);
        }
    }

    private static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    private static Map<OutputDestination, OutputBuffer> newBuffers() {
        Map<OutputDestination, OutputBuffer> buffers = new EnumMap<>(OutputDestination.class);
        buffers.put(OutputDestination.STD_OUT, new OutputBuffer());
        buffers.put(OutputDestination.STD_ERR, new OutputBuffer());
        return buffers;
    }

    /**
     * The line is buffered before being relayed, so it appears in failure messages even if the
     * listener throws.
     */
    private static void relayOutput(OutputBuffer buffer, OutputDestination destination, String output, JvmOutputListener testJvmOutputHandler) {
        buffer.append(output);
        testJvmOutputHandler.onJvmOutput(ConsoleMessageEvent.create(destination, output));
    }

    private static String describeOutput(Map<OutputDestination, OutputBuffer> buffers) {
        return describeStream("Standard output", buffers.get(OutputDestination.STD_OUT)) +
                describeStream("Standard error", buffers.get(OutputDestination.STD_ERR));
    }

    private static String describeStream(String outputType, OutputBuffer outputBuffer) {
        // An empty buffer adds nothing, so a failure message from a silent JVM has no output
        // section.
        if (outputBuffer.isEmpty()) {
            return "";
        }
        int linesShown = outputBuffer.getLines().size();
        int linesTotal = outputBuffer.getLineCount();
        // For example, if 1200 lines were appended but pruning kept 800, this reads " (last 800 of
        // 1200 lines)"; if nothing was pruned, it is empty.
        String details = linesShown < linesTotal ? String.format(" (last %d of %d lines)", linesShown, linesTotal) : "";
        // Each retained line is preceded by four spaces and no separator is inserted between
        // lines, so any line breaks come from the lines themselves.
        String outputLines = outputBuffer.getLines().stream().collect(Collectors.joining("    ", "    ", ""));
        return String.format("%n%s from JVM%s:%n%s", outputType, details, outputLines);
    }
}
