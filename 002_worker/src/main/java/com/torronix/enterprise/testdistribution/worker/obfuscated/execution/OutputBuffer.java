package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A buffer which keeps track of lines output to stdout/stderr, but keeps a limited amount of data.
 */
@NotThreadSafe
final class OutputBuffer {
    /**
     * Limit on retained characters, not lines; lineCount still counts every line ever appended.
     */
    private final int maxCharCount;

    private final Deque<String> lines = new ArrayDeque<>();
    private int charCount;
    private int lineCount;

    public OutputBuffer() {
        this(1_000_000);
    }

    OutputBuffer(int maxCharCount) {
        this.maxCharCount = maxCharCount;
    }

    /**
     * Append a line of text to this buffer, pruning older data as required.
     */
    void append(String line) {
        lineCount++;
        lines.addLast(line);
        charCount += line.length();

        // Oldest lines are dropped until the total fits, e.g. with limit 10, lines of 6 and 6
        // chars leave only the second. A single line longer than the limit empties the buffer.
        while (charCount > maxCharCount) {
            String oldLine = lines.removeFirst();
            charCount -= oldLine.length();
        }
    }

    /**
     * Whether no lines are currently retained.
     */
    boolean isEmpty() {
        return lines.isEmpty();
    }

    /**
     * The number of lines originally appended.
     */
    int getLineCount() {
        return lineCount;
    }

    /**
     * The remaining lines of output.
     */
    Deque<String> getLines() {
        // The live deque is returned, so callers see later appends and pruning.
        return lines;
    }
}
