package io.moderne.cli.ui;

import io.moderne.cli.CommandException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
public class Tasks<T> {
    private final Collection<T> inputs;
    private final @Nullable Integer parallel;
    private final IndentProgressBar delegate;
    private final BiFunction<T, Integer, String> inputLabel;
    private final AtomicInteger concurrentRuns = new AtomicInteger();
    private final AtomicInteger lastIndex = new AtomicInteger();
    private final AtomicBoolean stop = new AtomicBoolean();

    public synchronized Result forEach(BiFunction<T, IndentProgressBar, Boolean> f) {
        return forEach((t, progressBar, errors) -> f.apply(t, progressBar));
    }

    /**
     * Runs f on the input elements either sequentially or in parallel, depending on configuration.
     * <p>
     * This method is thread-safe and uses synchronization to prevent concurrent executions of the forEach method.
     * Synchronization also happens at the progress bar level.
     *
     * @param f the function to apply to each input element, a boolean result indicating if we should stop or continue
     * @return a Result object containing the errors of the operation
     */
    public synchronized Result forEach(ForEachWithErrors<T, IndentProgressBar, Boolean> f) {
        Result result = new Result();
        // Counters and the stop flag are shared fields, so each call resets them; the method is
        // synchronized so two calls never interleave on them.
        concurrentRuns.set(0);
        lastIndex.set(0);
        stop.set(false);
        delegate.setMax(inputs.size());
        //Be sure we are in sync before using parallel stream. Running in sequential has 1 concurrent task
        concurrentRuns.set(0);
        delegate.setConcurrentTasks(concurrentRuns);
        // Both null and 1 mean sequential; any other value, including 0 and negatives, goes
        // through parallelExecutor.
        if (parallel == null || parallel == 1) {
            concurrentRuns.set(1);
            for (T t : inputs) {
                run(f, t, result);
            }
            //Reset after non-parallel loop
            concurrentRuns.set(0);
        } else {
            try {
                // The task is submitted to a dedicated pool so the parallel stream runs on that
                // pool's workers and honours the configured parallelism; get() blocks until every
                // element is processed.
                parallelExecutor(parallel).submit(() -> inputs.parallelStream().forEach(t -> {
                    concurrentRuns.incrementAndGet();
                    run(f, t, result);
                    concurrentRuns.decrementAndGet();
                })).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    private ExecutorService parallelExecutor(int parallel) {
        if (parallel > 1) {
            return new ForkJoinPool(parallel);
        } else if (parallel == 0) {
            return ForkJoinPool.commonPool();
        } else if (parallel < 1) {
            // A negative level means "all processors minus N", e.g. 8 processors and -2 gives 6;
            // anything at or below 1 is raised to 2 so the run stays parallel.
            int level = Runtime.getRuntime().availableProcessors() + parallel;
            return new ForkJoinPool((level <= 1) ? 2 : level);
        }
        // Only reached for a level of 1, which forEach routes to the sequential path.
        throw new IllegalArgumentException("Should not try to construct a parallel executor service for a parallelization level of 1");
    }

    public interface ForEachWithErrors<T, U, R> {
        R apply(T input, U progressBar, Map<T, Throwable> errors);
    }

    /**
     * Will handle the heading, step, indent and unindent for the given function f which takes the task T and a progress bar wrapping the parent's one.
     * <p>
     * In case of parallel run, the events of a task are buffered and only replayed on the main progress bar when the task
     * steps, so that they are printed in order and with full consistency (otherwise, we would need one line per thread).
     * <p>
     * If an exception is thrown during a run on a single element, it is recorded in the result object and the other
     * elements are still processed. If f returns false, the remaining elements are skipped.
     */
    private void run(ForEachWithErrors<T, IndentProgressBar, Boolean> f, T t, Result result) {
        //Check if current run is already stopped
        if (stop.get()) {
            return;
        }
        // Only parallel runs buffer events; sequential runs write straight through to the shared
        // bar.
        IndexedIndentProgressBar p = (parallel != null && parallel != 1) ? new ParallelTaskProgressBar() : new IndexedIndentProgressBar();
        try {
            p.taskHeading(index -> inputLabel.apply(t, index));
            p.indent();
            // Returning false stops elements not yet started; elements already running in parallel
            // still finish.
            if (!f.apply(t, p, result.errors)) {
                this.stop.set(true);
            }
        } catch (Throwable ex) {
            // Errors are keyed by input, so two equal inputs that both fail keep only the later
            // throwable.
            result.errors.put(t, ex);
        } finally {
            // Runs even after an exception or a stop request, so every started element advances
            // the bar by one step and its indent is balanced.
            p.unindent().step();
        }
    }

    /**
     * Keep track of each event to delay them in the main progress bar, see run()
     */
    private enum EventType {
        Indent,
        Unindent,
        BlankLine,
        IntermediateResult
    }

    /**
     * Keep track of each event, to be able to convert them into proper step, indent etc non-parallel friendly calls
     */
    @Value
    private static class Event {
        public static Event INDENT = new Event(EventType.Indent, null, null);
        public static Event UNINDENT = new Event(EventType.Unindent, null, null);
        public static Event BLANK_LINE = new Event(EventType.BlankLine, null, null);

        //Yes this is a weird way to define it compared to lombok...
        public String getMessage() {
            // Exactly one of message and messageSupplier is expected to be set; the supplier is
            // called on each read.
            return message == null ? Objects.requireNonNull(messageSupplier).get() : message;
        }

        EventType eventType;
        @Nullable String message;
        @ToString.Exclude
        @Nullable Supplier<String> messageSupplier;
    }

    /**
     * Will keep track of events and replay them on the parent progress bar
     */
    private class ParallelTaskProgressBar extends IndexedIndentProgressBar implements AutoCloseable {
        private final List<Event> events = new ArrayList<>();

        public IndentProgressBar indent() {
            events.add(Event.INDENT);
            return this;
        }

        public IndentProgressBar unindent() {
            events.add(Event.UNINDENT);
            return this;
        }

        public IndentProgressBar blankLine() {
            events.add(Event.BLANK_LINE);
            return this;
        }

        public void taskHeading(Function<Integer, String> message) {
            // The index is drawn lazily at replay time, inside the lock on delegate, so headings
            // are numbered in the order they are printed, not the order tasks started.
            events.add(new Event(EventType.IntermediateResult, null, () -> (message.apply(lastIndex.getAndIncrement()))));
        }

        public void intermediateResult(@Nullable String message) {
            if (message == null) {
                return;
            }
            events.add(new Event(EventType.IntermediateResult, message, null));
        }

        public IndentProgressBar setExtraMessage(String extraMessage) {
            return delegate.setExtraMessage(extraMessage);
        }

        /**
         * Replay previous events and then issue a step for this task
         */
        public void step() {
            // Replays the buffered events as one block so lines from concurrent tasks never
            // interleave on the shared bar.
            synchronized (delegate) {
                events.forEach(event -> {
                    switch (event.getEventType()) {
                        case Indent:
                            delegate.indent();
                            break;
                        case Unindent:
                            delegate.unindent();
                            break;
                        case BlankLine:
                            delegate.blankLine();
                            break;
                        case IntermediateResult:
                            delegate.intermediateResult(event.getMessage());
                            break;
                    }
                });
                delegate.step();
            }
        }

        public IndentProgressBar setMax(int max) {
            throw new UnsupportedOperationException("The Task will set automatically max on the delegate progress bar before starting its iteration");
        }
    }

    private class IndexedIndentProgressBar extends IndentProgressBar {
        public IndexedIndentProgressBar() {
            super(delegate);
        }

        public void taskHeading(Function<Integer, String> message) {
            delegate.intermediateResult(message.apply(lastIndex.getAndIncrement()));
        }
    }

    @Getter
    public class Result {
        private final Map<T, Throwable> errors = new ConcurrentHashMap<>();

        public void verify(Function<Map<T, Throwable>, CommandException.Builder> failure) {
            if (!errors.isEmpty()) {
                // With a ConcurrentHashMap there is no defined order, so the "first" cause is any
                // one of the errors.
                Map.Entry<T, Throwable> firstError = errors.entrySet().iterator().next();
                throw failure.apply(errors)
                        .cause(firstError.getValue())
                        .partialSuccess(isSuccessOrPartialSuccess())
                        .showCause(true)
                        .build();
            }
        }

        /**
         * Must not be empty (main boundary), and one task was at least complete without error regardless of ordering
         *
         * @return True if at least one task was successful.
         */
        public boolean isSuccessOrPartialSuccess() {
            // An empty input counts as failure; with duplicate inputs errors can hold fewer keys
            // than failures, so this may report partial success.
            return !inputs.isEmpty() && inputs.size() != errors.size();
        }
    }
}
