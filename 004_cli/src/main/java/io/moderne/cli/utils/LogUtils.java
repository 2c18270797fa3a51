/*
 * Appends diagnostic text to an optional log file, and every method that takes a path returns
 * without writing when that path is null. Each call opens the file in create-and-append mode,
 * writes, and closes it again, so no writer stays open between calls. logCommand collects its
 * details into an ordered field map and hands it to logCommandInfo. logCommandInfo renders the
 * fields between the LOG_START and LOG_END separator lines. indent is a standalone text helper.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class LogUtils {
    public static final String LOG_START = "\n------------------------------------\n";
    public static final String LOG_END = "------------------------------------\n\n";

    /**
     * For a null path, returns a writer that discards everything, so callers can write without
     * checking. Otherwise it opens the file for appending and creates it if absent. The caller
     * owns the returned writer and must close it.
     */
    public static PrintWriter createLogWriter(@Nullable Path logPath) throws IOException {
        Writer logWriter;

        if (logPath == null) {
            logWriter = new Writer() {
                @Override
                public void write(char[] cbuf, int off, int len) {
                    // noop
                }

                @Override
                public void flush() {
                    // noop
                }

                @Override
                public void close() {
                    // noop
                }
            };
        } else {
            logWriter = Files.newBufferedWriter(logPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        return new PrintWriter(logWriter);
    }

    /**
     * try-with-resources closes the writer after the header is printed. Any IOException is
     * rethrown unchecked.
     */
    public static void logHeader(@Nullable Path logPath, String header) {
        if (logPath == null) {
            return;
        }

        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logWriter.println(LOG_START);
            logWriter.println(header);
            logWriter.println(LOG_END);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logCommand(@Nullable Path logPath, @Nullable String buildTool, Map<String, String> environment, String command, @Nullable Path rootDir) {
        if (logPath == null) {
            return;
        }

        // LinkedHashMap keeps insertion order, so fields print as Build tool, Environment,
        // Command, Ran from. Optional fields that are null are left out entirely.
        Map<String, Object> fields = new LinkedHashMap<>();
        if (buildTool != null) {
            fields.put("Build tool", buildTool);
        }
        // Each remaining entry becomes one "KEY=value" string, in the iteration order of the given
        // map.
        List<String> envVars = environment.entrySet().stream()
                // leave the CLI port out of the log
                .filter(entry -> !"MODERNE_CLI_PORT".equals(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
        fields.put("Environment", envVars);
        fields.put("Command", command);
        if (rootDir != null) {
            fields.put("Ran from", rootDir);
        }

        logCommandInfo(logPath, fields);
    }

    public static void logCommandInfo(@Nullable Path logPath, Map<String, Object> fields) {
        if (logPath == null) {
            return;
        }

        StringBuilder builder = new StringBuilder(512).append(LOG_START);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();

            // Lists and sets become a header line followed by one "  - item" line per element. Any
            // other value prints on the same line as its field, e.g. "Command: mvn install".
            if (value instanceof List || value instanceof Set) {
                builder.append(field).append(":\n");
                for (Object item : (Iterable<?>) value) {
                    builder.append("  - ").append(item).append('\n');
                }
            } else {
                builder.append(field).append(": ").append(value).append('\n');
            }
        }
        builder.append(LOG_END);
        // The whole block is encoded once and written with a single append call, instead of
        // through a buffered PrintWriter.
        byte[] logOutputBytes = builder.toString().getBytes(StandardCharsets.UTF_8);

        try {
            Files.write(logPath, logOutputBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logInfo(@Nullable Path logPath, String message) {
        if (logPath == null) {
            return;
        }

        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logWriter.printf("%n%s%n", message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logWarning(@Nullable Path logPath, String message) {
        if (logPath == null) {
            return;
        }

        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logWriter.printf("%nWARNING: %s%n", message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Opens the file only to delegate to the writer overload, then closes it.
     */
    public static void logStackTrace(@Nullable Path logPath, String context, Throwable t) {
        if (logPath == null) {
            return;
        }

        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logStackTrace(logWriter, context, t);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the context after two blank lines, then the full stack trace. It neither flushes nor
     * closes, leaving that to the caller.
     */
    public static void logStackTrace(PrintWriter logWriter, String context, Throwable t) {
        logWriter.printf("%n%n%s:%n", context);
        t.printStackTrace(logWriter);
    }

    /**
     * String.split drops trailing empty strings, so trailing blank lines disappear, and every kept
     * line gets a newline appended. For example, indent("a\nb", 2, true) yields "a\n  b\n". A zero
     * or negative indent adds no spaces.
     */
    public static String indent(String text, int indent, boolean skipFirstLine) {
        boolean firstLine = true;
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (firstLine) {
                firstLine = false;
                if (skipFirstLine) {
                    sb.append(line).append('\n');
                    continue;
                }
            }
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
