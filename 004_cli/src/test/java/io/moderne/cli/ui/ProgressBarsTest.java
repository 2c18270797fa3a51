/*
 * Drives AnimatedProgressBar through IndentProgressBar, and PlainProgressBar on its own, into a
 * StringWriter and checks the printed text. The checks cover indented intermediate lines,
 * percentages, the "Done (Ns)" summary, truncation of the extra message, and finish after close.
 */
package io.moderne.cli.ui;

import io.moderne.cli.CommandException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressBarsTest {

    @Test
    void animatedWithIndent() {
        StringWriter out = new StringWriter();
        AnimatedProgressBar bar = new AnimatedProgressBar(new PrintWriter(out));
        IndentProgressBar indent = new IndentProgressBar(bar);
        indent.setMax(4);
        indent.step();
        indent.step();
        indent.indent().intermediateResult("building");
        indent.unindent().unindent().intermediateResult("top");
        // Finishing the inner bar directly, before the wrapper is closed, is expected to throw.
        assertThrows(CommandException.class, () -> bar.finish(" "));
        indent.close();
        // After close, finish("again") is expected to print nothing.
        bar.finish("again");

        String text = out.toString();
        assertTrue(text.contains("    building" + System.lineSeparator()), text);
        // Two unindents after one indent still leave "top" unindented, after either a carriage
        // return or a newline.
        assertTrue(text.contains("\rtop" + System.lineSeparator()) || text.contains("\ntop" + System.lineSeparator()), text);
        assertTrue(text.contains(" 50%"), text);
        assertTrue(Pattern.compile("Done \\(\\d+s\\)").matcher(text).find(), text);
        assertTrue(!text.contains("again"), text);
        // Width 10 gives "..." plus the last 7 characters; width 2 cannot hold "..." and gives "".
        assertEquals("...fghijkl", AnimatedProgressBar.truncateExtraMessage("abcdefghijkl", 10));
        assertEquals("", AnimatedProgressBar.truncateExtraMessage("abcdefghijkl", 2));
    }

    @Test
    void plainLinesWithPercentage() {
        StringWriter out = new StringWriter();
        PlainProgressBar bar = new PlainProgressBar(new PrintWriter(out, true));
        bar.setMax(4);
        bar.step();
        bar.step();
        bar.intermediateResult("half way");
        bar.close();

        String text = out.toString();
        // Two steps of four give 50%; close is expected to print 100% and "Done".
        assertTrue(Pattern.compile(" 50% \\(\\d+s\\) +half way").matcher(text).find(), text);
        assertTrue(Pattern.compile("100% \\(\\d+s\\) +Done").matcher(text).find(), text);
    }
}
