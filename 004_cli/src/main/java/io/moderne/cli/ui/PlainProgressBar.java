/*
 * Logs progress as separate lines for output that cannot be redrawn in place. A message is held
 * until render prints it with an optional percentage and the elapsed time, then cleared, so a line
 * is printed only when something new has arrived. One thread shared by all instances renders each
 * instance every ten seconds from construction, and extra messages that come too quickly are
 * counted, leaving the tick to print the latest one with that count.
 */
package io.moderne.cli.ui;

import io.moderne.cli.utils.DurationUtils;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

@RequiredArgsConstructor
public class PlainProgressBar implements ProgressBar {
    private static final long DELAY_SECONDS = 10;
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("progress-bar");
        return thread;
    });

    private final PrintWriter out;
    private final long start = System.nanoTime();

    private @Nullable String message;
    private @Nullable Long lastExtraMessageNanos;
    private @Nullable Integer extraMessagesNotLogged;
    private int max = -1;
    private int current;
    private boolean finished;

    /**
     * Runs under the instance lock so a tick cannot print while a caller is changing the message
     * or the counters.
     */
    private final ScheduledFuture<?> scheduledUpdate = EXECUTOR.scheduleAtFixedRate(() -> {
        synchronized (this) {
            if (!finished) {
                render();
            }
        }
    }, 0, DELAY_SECONDS, TimeUnit.SECONDS);

    @Override
    public synchronized void intermediateResult(@Nullable String message) {
        this.message = message;
        // Clearing the timestamp lets the next extra message print at once.
        this.lastExtraMessageNanos = null;
        render();
    }

    @Override
    public synchronized void finish(String message) {
        if (!finished) {
            extraMessagesNotLogged = null;
            finished = true;
            // Setting current to max makes the final line show 100% when a positive maximum was
            // set.
            current = max;
            this.message = message;
            render();
        }
    }

    @Override
    public synchronized void step() {
        current++;
    }

    private void render() {
        if (message != null) {
            int percentage = (int) (normalizedProgress() * 100);
            String elapsed = "(" + DurationUtils.formatDuration(totalElapsed()) + ")";
            // Example: max 4 after one step prints the percentage padded to width 3 as "  25% ",
            // then the elapsed time in parentheses padded to 8 characters; a max below 0 leaves
            // the percentage out.
            out.println(Ansi.ansi()
                    .a(max < 0 ? "" : String.format("%3d%% ", percentage))
                    .a(elapsed + StringUtils.repeat(" ", Math.max(0, 8 - elapsed.length())) + " ")
                    .a(message)
                    .a(extraMessagesNotLogged == null ? "" : " (" + extraMessagesNotLogged + " other updates not logged)")
                    .toString());
            extraMessagesNotLogged = null;
            message = null;
        }
    }

    @Override
    public synchronized ProgressBar setExtraMessage(String extraMessage) {
        this.message = extraMessage;
        // Prints at once only when the previous extra message came more than ten whole seconds
        // ago; otherwise this message replaces the pending one and is counted. The timestamp is
        // reset on every call, so messages closer together than that keep being counted until the
        // periodic tick prints the latest.
        if (lastExtraMessageNanos == null || Duration.ofNanos(System.nanoTime() - lastExtraMessageNanos).getSeconds() > DELAY_SECONDS) {
            render();
        } else {
            if (extraMessagesNotLogged == null) {
                extraMessagesNotLogged = 1;
            } else {
                extraMessagesNotLogged++;
            }
        }
        lastExtraMessageNanos = System.nanoTime();
        return this;
    }

    @Override
    public synchronized ProgressBar setMax(int max) {
        this.max = max;
        return this;
    }

    @Override
    public void close() {
        finish("Done");
        scheduledUpdate.cancel(true);
    }

    private double normalizedProgress() {
        if (max <= 0) {
            return 0;
        }
        if (current > max) {
            return 1.0;
        }
        return (double) current / max;
    }

    private Duration totalElapsed() {
        return Duration.ofNanos(System.nanoTime() - start);
    }
}
