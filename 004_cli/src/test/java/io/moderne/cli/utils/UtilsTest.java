/*
 * Checks small CLI helpers: the shape of random ids, the ANSI colour wrapping of highlights, how
 * durations are rounded when formatted, and the layout LogUtils writes into a build log.
 */
package io.moderne.cli.utils;

import io.moderne.cli.IdGenerator;
import io.moderne.cli.ModerneColors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {
    @TempDir
    Path tmp;

    @Test
    void idsAndColours() {
        assertTrue(IdGenerator.randomId().matches("\\d{14}-[0-9A-Za-z]{5}"));
        // The text is wrapped in an ANSI 256-colour foreground escape and closed with the reset
        // sequence.
        assertEquals("\u001b[38;5;197mfail\u001b[m", ModerneColors.Red.highlight("fail"));
        assertEquals("\u001b[1;38;5;48mok\u001b[m", ModerneColors.Green.boldHighlight("ok"));
    }

    @Test
    void durations() {
        // A duration under one second still shows as 1s, 42.7 seconds is cut down to 42s, and at
        // hour scale seconds are dropped, so 2h 3m 40s gives 2h 3m.
        assertEquals("1s", DurationUtils.formatDuration(Duration.ofMillis(20)));
        assertEquals("42s", DurationUtils.formatDuration(Duration.ofMillis(42_700)));
        assertEquals("1m 5s", DurationUtils.formatDuration(Duration.ofSeconds(65)));
        assertEquals("2h 3m", DurationUtils.formatDuration(Duration.ofSeconds(2 * 3600 + 3 * 60 + 40)));
    }

    @Test
    void logFile() throws Exception {
        Path log = tmp.resolve("build.log");
        Map<String, String> env = new LinkedHashMap<>();
        env.put("JAVA_HOME", "/jdk");
        env.put("MODERNE_CLI_PORT", "8080");
        LogUtils.logCommand(log, "maven", env, "mvn install", null);
        LogUtils.logWarning(log, "careful");
        LogUtils.logStackTrace(log, "Failed", new IllegalStateException("boom"));
        String text = Files.readString(log);
        // The expected header lists only JAVA_HOME, so MODERNE_CLI_PORT is left out of the logged
        // environment.
        assertTrue(text.startsWith(LogUtils.LOG_START + "Build tool: maven\nEnvironment:\n  - JAVA_HOME=/jdk\nCommand: mvn install\n" +
                LogUtils.LOG_END), text);
        assertTrue(text.contains("WARNING: careful") && text.contains("Failed:") &&
                text.contains("java.lang.IllegalStateException: boom"), text);
        // Lines after the first get two spaces, and the result ends with a newline.
        assertEquals("a\n  b\n  c\n", LogUtils.indent("a\nb\nc", 2, true));
    }
}
