/*
 * Runs in the forked test JVM as a loop over messages from the worker. Each TestPlanExecution runs
 * synchronously on one shared JUnit launcher, with a fresh Reporter per run that streams start,
 * result and console events through the common writer. The set of failed test ids a run returns
 * drives the retries, and one final AllTestsCompleted or TestFailureEvent follows each plan's
 * events. Tests may write from their own threads, so every write goes through one lock, and the
 * standard streams are replaced only while a plan executes.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessage.OutputDestination;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ExceptionDetails;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RetryConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestInfo;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestOutcome;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlan;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelectionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelector;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TrimmedStackTrace;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.n.WireTypes;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.Filter;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.EngineFilter;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.PostDiscoveryFilter;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.opentest4j.AssertionFailedError;

/**
 * Main class of the forked test JVM. It connects to the worker at the host and port given as
 * arguments, runs each {@link TestPlanExecution} it receives on the JUnit Platform, reports the
 * tests' events and output as they happen, and exits on {@link CloseSessionCommand}.
 */
public class LauncherMain {
    /**
     * Read only by the run loop's thread.
     */
    private final Protocol.Reader<WorkerMessage> reader;
    private final Protocol.Writer<WorkerMessage> writer;
    /**
     * Created once and reused for every run, retries included.
     */
    private final Launcher launcher = LauncherFactory.create();

    LauncherMain(Protocol.Reader<WorkerMessage> reader, Protocol.Writer<WorkerMessage> writer) {
        this.reader = reader;
        // Test output may be written from any thread, so messages are written one at a time.
        this.writer = message -> {
            // Inside the lambda this is the LauncherMain, so every writer call locks the same
            // object.
            synchronized (this) {
                writer.write(message);
            }
        };
    }

    public static void main(String[] args) {
        int exitCode = 0;
        // args[0] is the host and args[1] the port; missing or malformed arguments fail inside the
        // try and end with exit code 1.
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            Protocol<WorkerMessage> protocol = WireTypes.getTypes();
            new LauncherMain(protocol.reader(socket.getInputStream()), protocol.writer(socket.getOutputStream())).run();
        } catch (Throwable t) {
            t.printStackTrace();
            exitCode = 1;
        }
        // Threads the tests left behind must not keep this JVM alive.
        System.exit(exitCode);
    }

    void run() {
        while (true) {
            // Messages of other types are read and ignored.
            WorkerMessage message = reader.read();
            if (message instanceof CloseSessionCommand) {
                return;
            }
            if (message instanceof TestPlanExecution) {
                // Written after every event of the run, so the worker sees the final event last.
                writer.write(execute((TestPlanExecution) message));
            }
        }
    }

    /**
     * Runs the plan, retrying failed tests as configured; answers AllTestsCompleted, or
     * TestFailureEvent when the plan or the run itself failed.
     */
    WorkerEvent execute(TestPlanExecution execution) {
        TestPlan plan = execution.getTestPlan();
        // A plan that has already failed is reported as recoverable without running anything.
        if (plan.getFailure() != null) {
            return TestFailureEvent.recoverableFailure(plan.getFailure());
        }
        try {
            List<DiscoverySelector> selectors = plan.getTestIds().stream()
                    .map(id -> DiscoverySelectors.selectUniqueId(id.getValue()))
                    .collect(Collectors.toList());
            // Retry selectors carried by the plan are run along with the plan's test ids.
            plan.getRetryTestSelectors().forEach(selector -> selectors.add(toDiscoverySelector(selector)));
            Set<TestId> failed = run(execution, selectors);

            RetryConfig retry = execution.getTestRetryConfig();
            // maxFailures 0 means no limit. E.g. with maxRetries 2 and maxFailures 3, four failed
            // tests allow no retry, while one failed test allows it.
            boolean retryAllowed = !failed.isEmpty() && retry.getMaxRetries() > 0
                    && (retry.getMaxFailures() == 0 || failed.size() <= retry.getMaxFailures());
            int retries = 0;
            Set<TestSelector> retrySelectors = Collections.emptySet();
            if (retryAllowed && retry.getRetryInSameJvm()) {
                // Only the still-failing ids are rerun, at most maxRetries times. E.g. a test that
                // fails and then passes on the first rerun ends with retries 1 and an empty failed
                // set.
                while (!failed.isEmpty() && retries < retry.getMaxRetries()) {
                    retries++;
                    failed = run(execution, failed.stream()
                            .map(id -> DiscoverySelectors.selectUniqueId(id.getValue()))
                            .collect(Collectors.toList()));
                }
            } else if (retryAllowed) {
                // Retried elsewhere: the build gets the failed tests to run again.
                retrySelectors = failed.stream().map(TestSelector.TestIdSelector::create).collect(Collectors.toSet());
            }
            // When the retry is left to the build, retries stays 0 and the result is unsuccessful,
            // as failed is still non-empty.
            return AllTestsCompleted.create(failed.isEmpty(), retries, retrySelectors);
        } catch (RuntimeException | LinkageError e) {
            // LinkageError covers test classes that fail to load or link; other errors reach main
            // and end the JVM with code 1.
            return TestFailureEvent.unrecoverableFailure(ThrowablePlaceholder.from(e));
        }
    }

    private Set<TestId> run(TestPlanExecution execution, List<DiscoverySelector> selectors) {
        // A fresh Reporter per run keeps each run's failed set and captures apart.
        Reporter reporter = new Reporter(execution.isCaptureTrimmedStackTraces());
        // Blocks until the run ends; the plan's filters and configuration parameters apply to
        // every rerun as well.
        launcher.execute(LauncherDiscoveryRequestBuilder.request()
                .selectors(selectors)
                .filters(filters(execution.getTestFilters()).toArray(new Filter<?>[0]))
                .configurationParameters(execution.getConfigurationParameters())
                .build(), reporter);
        // Only tests reported FAILED are here; aborted and skipped tests are not retried.
        return reporter.failed;
    }

    private static DiscoverySelector toDiscoverySelector(TestSelector selector) {
        if (selector instanceof TestSelector.ClassSelector) {
            return DiscoverySelectors.selectClass(((TestSelector.ClassSelector) selector).getClassName());
        }
        if (selector instanceof TestSelector.MethodSelector) {
            TestSelector.MethodSelector method = (TestSelector.MethodSelector) selector;
            return DiscoverySelectors.selectMethod(method.getClassName(), method.getMethodName(), method.getMethodParameterTypes());
        }
        // Any selector that is neither a class nor a method selector is cast to a test id
        // selector; another kind throws ClassCastException, which execute reports as an
        // unrecoverable failure.
        return DiscoverySelectors.selectUniqueId(((TestSelector.TestIdSelector) selector).getTestId().getValue());
    }

    static List<Filter<?>> filters(TestSelectionCriteria criteria) {
        List<Filter<?>> filters = new ArrayList<>();
        // Empty tag and engine sets add no filter at all.
        if (!criteria.getIncludeTags().isEmpty()) {
            filters.add(TagFilter.includeTags(new ArrayList<>(criteria.getIncludeTags())));
        }
        if (!criteria.getExcludeTags().isEmpty()) {
            filters.add(TagFilter.excludeTags(new ArrayList<>(criteria.getExcludeTags())));
        }
        if (!criteria.getIncludeEngines().isEmpty()) {
            filters.add(EngineFilter.includeEngines(new ArrayList<>(criteria.getIncludeEngines())));
        }
        if (!criteria.getExcludeEngines().isEmpty()) {
            filters.add(EngineFilter.excludeEngines(new ArrayList<>(criteria.getExcludeEngines())));
        }
        // Class and method name patterns apply to test methods; containers are kept so that
        // their matching tests stay reachable.
        filters.add((PostDiscoveryFilter) descriptor -> descriptor.getSource()
                .filter(MethodSource.class::isInstance)
                .map(MethodSource.class::cast)
                .map(method -> org.junit.platform.engine.FilterResult.includedIf(isSelected(criteria, method.getClassName(), method.getMethodName())))
                .orElse(org.junit.platform.engine.FilterResult.included("not a method")));
        return filters;
    }

    /**
     * Build-style patterns: {@code *} is a wildcard; a pattern matches the class name or
     * class.method, and one starting with an upper case letter also the simple class name.
     */
    static boolean isSelected(TestSelectionCriteria criteria, String className, String methodName) {
        // All three must hold: the includes are empty or one matches, likewise the command-line
        // includes, and no exclude matches. E.g. includes {*Test} select
        // sample.CalculatorTest.adds, while excludes {CalculatorTest.sub*} drop subtracts through
        // the simple class name.
        return (criteria.getGradleStyleIncludes().isEmpty() || anyMatches(criteria.getGradleStyleIncludes(), className, methodName))
                && (criteria.getGradleStyleCommandLineIncludes().isEmpty() || anyMatches(criteria.getGradleStyleCommandLineIncludes(), className, methodName))
                && !anyMatches(criteria.getGradleStyleExcludes(), className, methodName);
    }

    private static boolean anyMatches(Set<String> patterns, String className, String methodName) {
        // Without a package, lastIndexOf gives -1 and the simple name is the whole name.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return patterns.stream().anyMatch(pattern -> {
            // split with -1 keeps trailing empty parts, so Calc* becomes the quoted Calc followed
            // by .*; quoting makes dots and other regex characters literal.
            Pattern regex = Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
            boolean simple = !pattern.isEmpty() && Character.isUpperCase(pattern.charAt(0));
            // matches needs the whole string, so the pattern sample.Calc matches neither
            // sample.CalculatorTest nor its methods.
            return regex.matcher(className).matches() || regex.matcher(className + "." + methodName).matches()
                    || simple && (regex.matcher(simpleName).matches() || regex.matcher(simpleName + "." + methodName).matches());
        });
    }

    /**
     * Sends the events of one run and captures the tests' output while it lasts.
     */
    private class Reporter implements TestExecutionListener {
        private final boolean captureTrimmedStackTraces;
        /**
         * Ids of FAILED results, in the order they finished.
         */
        private final Set<TestId> failed = new LinkedHashSet<>();
        /**
         * A stack per thread: output written by a thread belongs to the test that thread started
         * last. push and poll both work at the head, so when a method nested in its class
         * finishes, the class is on top again.
         */
        private final ThreadLocal<Deque<TestId>> running = ThreadLocal.withInitial(ArrayDeque::new);
        /**
         * One capture per output destination, installed at plan start and removed at plan end.
         */
        private final List<CapturingStream> captures = new ArrayList<>();

        Reporter(boolean captureTrimmedStackTraces) {
            this.captureTrimmedStackTraces = captureTrimmedStackTraces;
        }

        @Override
        public void testPlanExecutionStarted(org.junit.platform.launcher.TestPlan testPlan) {
            for (OutputDestination destination : OutputDestination.values()) {
                CapturingStream capture = new CapturingStream(destination);
                // replace installs the capturing stream and answers the previous one, which is
                // kept for restoring and for output written outside any test.
                capture.original = destination.replace(new PrintStream(capture, false));
                captures.add(capture);
            }
        }

        @Override
        public void testPlanExecutionFinished(org.junit.platform.launcher.TestPlan testPlan) {
            captures.forEach(capture -> {
                // Flushing first sends any unfinished last line before the original stream comes
                // back.
                capture.flush();
                capture.destination.replace(capture.original);
            });
        }

        @Override
        public void executionStarted(TestIdentifier identifier) {
            TestId testId = TestId.create(identifier.getUniqueId());
            writer.write(TestStartedEvent.create(Instant.now(), testId, testInfo(identifier), Thread.currentThread().getId()));
            // Pushed after the start event, so output from here on is sent as this test's output.
            running.get().push(testId);
        }

        @Override
        public void executionSkipped(TestIdentifier identifier, String reason) {
            // A skipped test gets a start event too, and the push in executionStarted is undone by
            // the poll in finish.
            executionStarted(identifier);
            finish(identifier, TestOutcome.create(TestOutcome.Status.SKIPPED));
        }

        @Override
        public void executionFinished(TestIdentifier identifier, TestExecutionResult result) {
            // Maps by name, so TestOutcome.Status needs constants named like JUnit's SUCCESSFUL,
            // ABORTED and FAILED.
            TestOutcome.Status status = TestOutcome.Status.valueOf(result.getStatus().name());
            // The identity set guards the cause chain against cycles.
            ExceptionDetails failure = result.getThrowable()
                    .map(t -> details(t, identifier, Collections.newSetFromMap(new java.util.IdentityHashMap<>())))
                    .orElse(null);
            if (status == TestOutcome.Status.FAILED) {
                failed.add(TestId.create(identifier.getUniqueId()));
            }
            finish(identifier, TestOutcome.create(status, failure));
        }

        private void finish(TestIdentifier identifier, TestOutcome outcome) {
            // A partial line still buffered is sent before the pop, while it can still be
            // attributed to this test.
            captures.forEach(CapturingStream::flush);
            running.get().poll();
            writer.write(TestResultEvent.create(Instant.now(), TestId.create(identifier.getUniqueId()), outcome));
        }

        private TestInfo testInfo(TestIdentifier identifier) {
            // No parent means an engine, and a class source means a class; otherwise the entry is
            // a TEST, or OTHER for any other container.
            TestInfo.TestInfoType type = !identifier.getParentId().isPresent() ? TestInfo.TestInfoType.ENGINE
                    : identifier.getSource().filter(ClassSource.class::isInstance).isPresent() ? TestInfo.TestInfoType.CLASS
                    : identifier.isTest() ? TestInfo.TestInfoType.TEST : TestInfo.TestInfoType.OTHER;
            return TestInfo.create(type, identifier.getLegacyReportingName(), identifier.getDisplayName(),
                    identifier.getParentId().map(TestId::create).orElse(null));
        }

        private ExceptionDetails details(Throwable throwable, TestIdentifier identifier, Set<Throwable> seen) {
            // Only the cause chain is followed, one cause per level; a cause already seen ends it,
            // so a cycle cannot recurse forever.
            seen.add(throwable);
            String expected = null;
            String actual = null;
            if (throwable instanceof AssertionFailedError) {
                AssertionFailedError assertion = (AssertionFailedError) throwable;
                // Expected and actual values are kept only when the assertion defines them.
                expected = assertion.isExpectedDefined() ? assertion.getExpected().getStringRepresentation() : null;
                actual = assertion.isActualDefined() ? assertion.getActual().getStringRepresentation() : null;
            }
            Throwable cause = throwable.getCause();
            List<ExceptionDetails> causes = cause != null && !seen.contains(cause)
                    ? Collections.singletonList(details(cause, identifier, seen))
                    : Collections.emptyList();
            // Built for every throwable in the chain, but only when the execution asked for
            // trimmed traces.
            TrimmedStackTrace trimmed = captureTrimmedStackTraces ? TrimmedStackTrace.create(trimmedStackTrace(throwable, identifier), null) : null;
            return ExceptionDetails.create(ThrowablePlaceholder.from(throwable), trimmed, expected, actual, causes);
        }

        /**
         * The stack trace up to the last frame of the test's class, without the framework frames
         * that called it; the whole trace when the class does not appear.
         */
        private String trimmedStackTrace(Throwable throwable, TestIdentifier identifier) {
            StackTraceElement[] trace = throwable.getStackTrace();
            // The class comes from a method or class source; any other source gives null, which no
            // frame matches.
            String className = identifier.getSource()
                    .map(source -> source instanceof MethodSource ? ((MethodSource) source).getClassName()
                            : source instanceof ClassSource ? ((ClassSource) source).getClassName() : null)
                    .orElse(null);
            // Scanning from the bottom finds the outermost frame of the test's class. E.g. with 40
            // frames and the class at indices 2 and 5, frames 0 to 5 are kept and the 34 calling
            // frames after them are dropped; with no match last is -1 and all 40 stay.
            int last = trace.length - 1;
            while (last >= 0 && !trace[last].getClassName().equals(className)) {
                last--;
            }
            // Formatted like a printed trace: toString first, then one tab-indented at line per
            // frame.
            StringBuilder text = new StringBuilder(throwable.toString()).append(System.lineSeparator());
            for (int i = 0; i <= (last < 0 ? trace.length - 1 : last); i++) {
                text.append("\tat ").append(trace[i]).append(System.lineSeparator());
            }
            return text.toString();
        }

        /**
         * Collects what is written to one standard stream and sends each line as the output of the
         * test running on the writing thread; output outside any test goes to the real stream.
         */
        private class CapturingStream extends OutputStream {
            private final OutputDestination destination;
            /**
             * Shared by all threads writing to the stream, hence the synchronized methods.
             */
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();
            /**
             * Set by the Reporter right after construction, before the stream is installed and
             * anything can be written.
             */
            private PrintStream original;

            CapturingStream(OutputDestination destination) {
                this.destination = destination;
            }

            @Override
            public synchronized void write(int b) {
                line.write(b);
                // Each newline sends the line so far, newline included.
                if (b == '\n') {
                    flush();
                }
            }

            @Override
            public synchronized void flush() {
                if (line.size() == 0) {
                    return;
                }
                // Decoded with the default charset, the one the wrapping PrintStream encodes with.
                String text = line.toString(Charset.defaultCharset());
                line.reset();
                // The line belongs to the test on top of the writing thread's stack; threads that
                // started no test, such as ones a test spawned, print to the original stream.
                TestId testId = running.get().peek();
                if (testId == null) {
                    original.print(text);
                } else {
                    writer.write(TimedConsoleMessage.create(Instant.now(), testId, destination, text));
                }
            }
        }
    }
}
