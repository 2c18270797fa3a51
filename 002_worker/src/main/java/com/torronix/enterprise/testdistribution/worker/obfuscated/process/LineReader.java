/*
 * Feeds a stream's text to a callback one line at a time until the input ends, then closes the
 * stream.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.process;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class LineReader {
    /**
     * Matches a line with its terminator, or a trailing unterminated remainder; for "a\nb" the
     * consumer receives "a\n" then "b".
     */
    private static final Pattern linePattern = Pattern.compile(".*\\R|.+\\z");

    public static void forEachLine(InputStream inputStream, Charset charset, Consumer<String> lineConsumer) {
        try (Scanner scanner = new Scanner(new InputStreamReader(inputStream, charset))) {
            while (true) {
                String line = scanner.findWithinHorizon(linePattern, 0);
                if (line == null) {
                    break;
                }
                lineConsumer.accept(line);
            }
        }
    }
}
