/*
 * Tests Tasks, which runs a function over items with an IndentProgressBar, printing a numbered
 * heading per item and collecting what each item throws. Recording stands in for the bar and keeps
 * the lines, step count and maximum. The tests cover a sequential run, stopping when the function
 * returns false, and a parallel run in which each heading stays next to its output.
 */
package io.moderne.cli.ui;

import io.moderne.cli.CommandException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorlerio.polyglot.ProgressBar;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TasksTest {
    /**
     * Records what the tasks print, in order.
     */
    static class Recording implements ProgressBar {
        /**
         * The list is synchronized and step is synchronized because the parallel test calls them
         * from several threads.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        int steps;
        int max;

        public void intermediateResult(String message) {
            lines.add(message);
        }

        public void finish(String message) {
        }

        public void close() {
        }

        public synchronized void step() {
            steps++;
        }

        public ProgressBar setExtraMessage(String extraMessage) {
            return this;
        }

        public ProgressBar setMax(int max) {
            this.max = max;
            return this;
        }
    }

    /**
     * One shared instance lets assertSame confirm that the exact exception thrown for "b" is
     * stored and used as the cause.
     */
    private static final RuntimeException BOOM = new RuntimeException("boom");

    private static Boolean work(String t, IndentProgressBar p) {
        if (t.equals("b")) {
            throw BOOM;
        }
        p.intermediateResult("work " + t);
        return true;
    }

    @Test
    void sequentialNumbersHeadingsAndCollectsErrors() {
        Recording bar = new Recording();
        // Headings come from the last argument: index 0 and item "a" give "0:a".
        Tasks<String> tasks = new Tasks<>(List.of("a", "b", "c"), null, new IndentProgressBar(bar), (t, i) -> i + ":" + t);
        Tasks<String>.Result result = tasks.forEach(TasksTest::work);

        // Work output is expected four spaces in under its heading; "b" throws before printing yet
        // still counts as a step.
        assertEquals(List.of("0:a", "    work a", "1:b", "2:c", "    work c"), bar.lines);
        assertEquals(3, bar.steps);
        assertEquals(3, bar.max);
        assertSame(BOOM, result.getErrors().get("b"));
        // verify is expected to throw the builder's exception with the collected error as cause
        // and partial success set.
        CommandException e = assertThrows(CommandException.class,
                () -> result.verify(errors -> CommandException.builder(errors.size() + " failed")));
        assertEquals("1 failed", e.getMessage());
        assertSame(BOOM, e.getCause());
        assertTrue(e.isPartialSuccess());
    }

    @Test
    void stopsWhenFunctionReturnsFalse() {
        Recording bar = new Recording();
        Tasks<String> tasks = new Tasks<>(List.of("a", "b", "c"), 1, new IndentProgressBar(bar), (t, i) -> i + ":" + t);
        tasks.forEach((t, p) -> false);
        // Returning false is expected to stop after the first item: one heading, one step.
        assertEquals(List.of("0:a"), bar.lines);
        assertEquals(1, bar.steps);
    }

    @Test
    void parallelKeepsEachTaskTogether() {
        Recording bar = new Recording();
        Tasks<String> tasks = new Tasks<>(List.of("a", "b", "c", "d"), 2, new IndentProgressBar(bar), (t, i) -> i + ":" + t);
        Tasks<String>.Result result = tasks.forEach(TasksTest::work);

        assertEquals(4, bar.steps);
        assertEquals(List.of("b"), new ArrayList<>(result.getErrors().keySet()));
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < bar.lines.size(); i++) {
            String line = bar.lines.get(i);
            if (!line.startsWith(" ")) {
                // A heading is "index:" plus a one-letter item, so its first two characters are
                // the number and the rest is the item.
                headings.add(line.substring(0, 2));
                String t = line.substring(2);
                if (!t.equals("b")) {
                    // Even in this parallel run, every item but "b" must be followed directly by
                    // its own output.
                    assertEquals("    work " + t, bar.lines.get(++i));
                }
            }
        }
        assertEquals(List.of("0:", "1:", "2:", "3:"), headings);
    }
}
