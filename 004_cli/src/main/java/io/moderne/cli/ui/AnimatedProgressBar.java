/*
 * Draws a one-line colored progress bar on a terminal and redraws it in place by erasing the
 * current line. Once an update arrives, a background thread owned by the instance redraws every
 * second, and each extra message schedules a redraw 50 ms later that a newer message replaces. All
 * writes go through one fair lock so output from the caller and the background thread does not
 * interleave. The bar bounces a head while no positive maximum is set and otherwise fills in with
 * a percentage; finish stops the background work and prints a final line with the elapsed time.
 */
package io.moderne.cli.ui;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.utils.DurationUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

@RequiredArgsConstructor
public class AnimatedProgressBar implements AutoCloseable, ProgressBar {
    private final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("progress-bar");
        return thread;
    });

    /**
     * Pending delayed redraw for the latest extra message; it is cancelled and replaced each time
     * a new message arrives.
     */
    private volatile @Nullable ScheduledFuture<?> debounceUpdate;

    // Upper bound for the terminal width used when drawing
    private static final int MAX_TERMINAL_WIDTH = 80;

    private static @Nullable Terminal TERMINAL;

    /**
     * When TERM is dumb the line cannot be redrawn in place, so each redraw starts a new line
     * instead of clearing the line and returning to column 0.
     */
    private static final String ERASE_LINE = "dumb".equals(System.getenv("TERM")) ? "\n" : "\u001b[2K\r";

    private final long start = System.nanoTime();

    /**
     * The width is read once at construction, so a later terminal resize does not change how much
     * room the extra message gets.
     */
    private final int maxLength = getTerminalWidth();

    private final Lock lock = new ReentrantLock(true);

    private final PrintWriter out;

    @Nullable
    private String extraMessage;

    private int max = -1;
    private int current;
    private volatile boolean indeterminate = true;
    private volatile boolean finished;
    private volatile @Nullable ScheduledFuture<?> scheduledUpdate;
    private @Nullable AtomicInteger concurrentTasks;

    /**
     * Widths below 10 fall back to 80, and larger widths are capped at 80.
     */
    public static synchronized int getTerminalWidth() {
        int width = getTerminal().getWidth();
        return Math.min(width >= 10 ? width : MAX_TERMINAL_WIDTH, MAX_TERMINAL_WIDTH);
    }

    public void setConcurrentTasks(@Nullable AtomicInteger concurrentTasks) {
        this.concurrentTasks = concurrentTasks;
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        // Once finished, messages are dropped so nothing is drawn below the final line.
        if (this.finished) {
            return;
        }

        maybeStartScheduledUpdate();

        // The message is written on its own line and the bar is redrawn beneath it; null or empty
        // messages only make sure the periodic redraw is running.
        if(message != null && !message.isEmpty()) {
            print(ERASE_LINE + message + System.lineSeparator() + drawProgressBar());
        }
    }

    @Override
    public void finish(String message) {
        if (StringUtils.isBlank(message)) {
            throw new CommandException("Progress bar should not be finished with a blank message");
        }
        if (!this.finished) {
            maybeStopScheduledUpdate();
            this.finished = true;
            // A message that begins with a line break gets a single leading space after the erase
            // sequence.
            println(String.format("%s%s%s (%s)", ERASE_LINE, message.charAt(0) == '\n' ? " " : "", message,
                    DurationUtils.formatDuration(totalElapsed())));
        }
    }

    @Override
    public void close() {
        finish("Done");
    }

    @Override
    public void step() {
        current++;
        maybeStartScheduledUpdate();
        refresh();
    }

    private void print(String message) {
        try {
            this.lock.lock();
            this.out.print(message);
            this.out.flush();
        } finally {
            this.lock.unlock();
        }
    }

    private void println(String message) {
        print(message + System.lineSeparator());
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        maybeStartScheduledUpdate();
        this.extraMessage = extraMessage;
        scheduleDebouncedUpdate();
        return this;
    }

    private void scheduleDebouncedUpdate() {
        if(debounceUpdate != null) {
            Objects.requireNonNull(debounceUpdate).cancel(false);
        }
        debounceUpdate = EXECUTOR.schedule(this::refresh, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public AnimatedProgressBar setMax(int max) {
        // A zero or negative maximum switches to the bouncing animation; the step counter restarts
        // at 0 in both cases.
        this.indeterminate = max <= 0;
        this.current = 0;
        this.max = max;
        maybeStartScheduledUpdate();
        refresh();
        return this;
    }

    private static final int BAR_LENGTH = 13;
    private static final String OPEN_BRACKET = "<";
    private static final String CLOSE_BRACKET = ">";
    private static final String BLOCK = "=";
    private static final String SPACE = "-";
    private static final char HEAD = '>';
    private static final String ELAPSED = "[%s]";

    private String drawProgressBar() {
        Duration totalElapsed = totalElapsed();
        Ansi ansi = Ansi.ansi()
                .bold()
                .fg(ModerneColors.Blue.getIndex())
                .a(OPEN_BRACKET)
                .fg(ModerneColors.Green.getIndex());

        if (indeterminate) {
            // Bounce the head back and forth, one position per tenth of a second
            int pos = (int) (totalElapsed.getSeconds() * 10 + totalElapsed.getNano() / 100_000_000) % (2 * BAR_LENGTH);
            if (pos > BAR_LENGTH) {
                pos = (2 * BAR_LENGTH) - pos;
            }
            ansi.a(StringUtils.repeat(SPACE, pos));
            ansi.a(BLOCK).a(BLOCK).a(HEAD);
            ansi.a(StringUtils.repeat(SPACE, BAR_LENGTH - pos));
            ansi.a(CLOSE_BRACKET);
            ansi.fg(ModerneColors.Blue.getIndex());
        } else {
            // Example: 5 of 10 steps gives 0.5 * 13 = 6.5, truncated to 6 blocks, followed by the
            // head, a space and 13 - 6 - 1 = 6 dashes, then 50%. When current reaches max, all 13
            // blocks are drawn and the head is left out.
            int integral = (int) (normalizedProgress() * BAR_LENGTH);
            ansi.a(StringUtils.repeat(BLOCK, integral));
            if (current < max) {
                ansi.a(HEAD);
                ansi.a(' ');
                ansi.a(StringUtils.repeat(SPACE, (BAR_LENGTH - integral - 1)));
            }
            ansi.a(CLOSE_BRACKET);
            ansi.fg(ModerneColors.Blue.getIndex());
            int percentage = (int) (normalizedProgress() * 100);
            ansi.a(String.format(" %d%%", percentage));
        }

        String elapsed = String.format(ELAPSED, DurationUtils.formatDuration(totalElapsed));
        ansi.a(' ').a(elapsed);
        String running = "";
        if (concurrentTasks != null) {
            running = String.format("[%d running]", concurrentTasks.get());
            ansi.a(' ').a(running);
        }
        if (extraMessage != null && !extraMessage.isEmpty()) {
            ansi.a(' ');
            // Room left after the bar, the elapsed and running labels and 7 further characters:
            // with width 80, a 5-character elapsed label and no running label, 80 - 13 - 5 - 0 - 7
            // = 55 characters remain.
            int remainingLength = maxLength - BAR_LENGTH - elapsed.length() - running.length() - 7;
            ansi.a(truncateExtraMessage(extraMessage, remainingLength));
        }

        return ansi
                .reset()
                .toString();
    }

    private void refresh() {
        print(ERASE_LINE + drawProgressBar());
    }

    private Duration totalElapsed() {
        return Duration.ofNanos(System.nanoTime() - start);
    }

    /**
     * Keeps the end of a long message behind an ellipsis, so the result is exactly remainingLength
     * characters long; a 20-character message with room for 10 keeps its last 7 characters after
     * the three dots.
     */
    static String truncateExtraMessage(String message, int remainingLength) {
        if (remainingLength <= 0) {
            return "";
        }
        if (message.length() <= remainingLength) {
            return message;
        }
        if (remainingLength < 3) {
            // Not even "..." fits, so the message is left out.
            return "";
        }
        return "..." + message.substring(Math.max(message.length() - remainingLength + 3, 0));
    }

    private double normalizedProgress() {
        if (max <= 0) {
            return 0;
        }
        // step may be called more times than max, so the ratio is capped at 1.
        if (current > max) {
            return 1.0;
        }
        return (double) current / max;
    }

    private static Terminal getTerminal() {
        if (TERMINAL == null) {
            try {
                // dumb(true) lets the builder fall back to a dumb terminal instead of failing,
                // which is why an IOException is not expected here; the terminal is built once and
                // shared by all instances.
                TERMINAL = TerminalBuilder.builder().dumb(true).build();
            } catch (IOException e) {
                throw new RuntimeException("This should never happen! Dumb terminal should have been created.");
            }
        }
        return TERMINAL;
    }

    private void maybeStartScheduledUpdate() {
        if (this.scheduledUpdate == null) {
            // Starts the once-per-second redraw on the first update only, and the initial delay of
            // 0 draws it at once.
            this.scheduledUpdate = EXECUTOR.scheduleAtFixedRate(this::refresh, 0, 1, TimeUnit.SECONDS);
        }
    }

    private void maybeStopScheduledUpdate() {
        ScheduledFuture<?> su = this.scheduledUpdate;
        if (su != null) {
            // Cancelling with interruption and shutting the executor down ends the background
            // thread, so no further redraws run on it.
            su.cancel(true);
            this.finished = true;
            this.scheduledUpdate = null;
            EXECUTOR.shutdownNow();
        }
    }
}
