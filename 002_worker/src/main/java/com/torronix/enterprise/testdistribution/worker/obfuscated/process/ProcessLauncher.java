/*
 * Starts external processes and drains their output in the background. launch turns a CommandLine
 * into an argument list, starts it in the ProcessEnvironment's directory with its variables
 * removed and overridden, and passes each output line to a callback tagged STD_OUT or STD_ERR,
 * each stream read by its own task on the shared executor. The returned RunningProcess lets the
 * caller wait for exit, get the exit code once output is drained, or kill the process. close()
 * shuts that executor down.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.process;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessage.OutputDestination;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessLauncher implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(ProcessLauncher.class);

    /**
     * Runs the stdout and stderr reader tasks of every process this launcher starts; shut down by
     * close().
     */
    private final ExecutorService executor;

    public ProcessLauncher() {
        this.executor = com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent.ExecutorFactory.newNamedExecutor("TestDistribution-ProcessLauncher-%s");
    }

    @Override
    public void close() {
        // Makes repeated close() calls no-ops.
        if (executor.isShutdown()) {
            return;
        }

        // Interrupts running reader tasks, then waits up to one minute for them to end; a timeout
        // is only logged, and an interruption restores the thread's interrupt flag instead of
        // propagating.
        executor.shutdownNow();
        try {
            boolean terminated = executor.awaitTermination(1, TimeUnit.MINUTES);
            if (!terminated) {
                logger.error("Test execution was not properly terminated within timeout of 1 minute");
            }
        } catch (InterruptedException interrupt) {
            Thread.currentThread().interrupt();
        }
    }

    public RunningProcess launch(CommandLine command,
                                 ProcessEnvironment environment,
                                 BiConsumer<OutputDestination, String> outputConsumer) throws IOException {
        List<String> args = command.toCommandLine();
        logger.debug("Launching process with arguments {}", args);
        // The process starts before its readers are scheduled; both streams are read concurrently
        // so the child cannot stall on a full, unread pipe.
        Process process = start(args, environment);
        Future<?> outputConsumption = consumeOutput(process, outputConsumer);
        return new RunningProcess(process, outputConsumption);
    }

    @SuppressFBWarnings(
            value = "SECCI",
            justification = "This class is intended to be used with arbitrary commands"
    )
    private static Process start(List<String> command, ProcessEnvironment environment) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder()
                .command(command)
                .directory(environment.getWorkingDirectory().toFile());
        applyEnvironment(environment, processBuilder);
        return processBuilder.start();
    }

    private static void applyEnvironment(ProcessEnvironment environment, ProcessBuilder processBuilder) {
        Map<String, String> env = processBuilder.environment();

        // Removals run before overrides, so a key listed in both ends up set to its override
        // value.
        Set<String> environmentVariablesToRemove = environment.getEnvironmentRemovals();
        for (String key : environmentVariablesToRemove) {
            env.remove(key);
        }

        Map<String, String> environmentVariablesToAdd = environment.getEnvironmentOverrides();
        for (Map.Entry<String, String> entry : environmentVariablesToAdd.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Logs only a real change: with FOO=1 inherited, an override FOO=2 is logged while
            // FOO=1 is not.
            if (env.containsKey(key) && !Objects.equals(env.get(key), value)) {
                logger.info("Overwriting existing environment variable with name '{}'", key);
            }
            env.put(key, value);
        }
    }


    private Future<?> consumeOutput(Process process, BiConsumer<OutputDestination, String> outputConsumer) {
        // The combined future completes when both readers finish, and completes exceptionally if
        // either reader throws, which awaitOutput then reports.
        return CompletableFuture.allOf(
                CompletableFuture.runAsync(
                        () -> readLines(
                                process.getInputStream(),
                                lineConsumer(OutputDestination.STD_OUT, outputConsumer)
                        ),
                        executor),

                CompletableFuture.runAsync(
                        () -> readLines(
                                process.getErrorStream(),
                                lineConsumer(OutputDestination.STD_ERR, outputConsumer)
                        ),
                        executor)
        );
    }

    private static Consumer<String> lineConsumer(OutputDestination destination, BiConsumer<OutputDestination, String> outputConsumer) {
        return l -> outputConsumer.accept(destination, l);
    }

    private static void readLines(InputStream inputStream, Consumer<String> lineConsumer) {
        // Output is decoded with this JVM's default charset, not one chosen per process.
        LineReader.forEachLine(inputStream, Charset.defaultCharset(), lineConsumer);
    }

    /**
     * Handle for one started process plus the future tracking its two output readers; exit codes
     * from it come only after output has been drained.
     */
    public static class RunningProcess {

        private final Process process;
        private final Future<?> outputConsumed;

        private RunningProcess(Process process, Future<?> outputConsumed) {
            this.process = process;
            this.outputConsumed = outputConsumed;
        }

        public Optional<Integer> waitForExit(Duration terminationWaitTimeout) throws InterruptedException {
            // Example: with a 30-second timeout and the process still running, returns empty and
            // leaves it alive; if it exits in time, awaitExitCode adds up to 15 seconds for the
            // readers.
            if (process.waitFor(terminationWaitTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                return Optional.of(awaitExitCode());
            }
            return Optional.empty();
        }

        public void destroy() throws InterruptedException, TimeoutException {
            // A process that already exited is left alone; otherwise it is killed forcibly and
            // given 5 seconds to end before a TimeoutException.
            if (process.isAlive()) {
                Process destroyedProcess = process.destroyForcibly();
                boolean terminated = destroyedProcess.waitFor(5, TimeUnit.SECONDS);
                if (!terminated) {
                    throw new TimeoutException("Forced termination of process failed to succeed within timeout of 5 seconds");
                }
            }
        }

        public int awaitExitCode() throws InterruptedException {
            // Waits without limit for exit, then for the readers, so every output line has reached
            // the callback before the code is returned.
            int exitCode = process.waitFor();
            awaitOutput();
            return exitCode;
        }

        public Process getProcess() {
            return process;
        }

        private void awaitOutput() throws InterruptedException {
            try {
                // Readers get at most 15 seconds after exit; a reader failure or that timeout
                // becomes a RuntimeException, while interruption propagates as
                // InterruptedException.
                outputConsumed.get(15, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to consume process output", e.getCause());
            } catch (java.util.concurrent.TimeoutException e) {
                throw new RuntimeException("Consuming process output did not complete within timeout of 15 seconds", e);
            }
        }
    }
}
