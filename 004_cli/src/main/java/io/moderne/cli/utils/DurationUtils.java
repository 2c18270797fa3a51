package io.moderne.cli.utils;

import java.io.PrintWriter;
import java.time.Duration;

public class DurationUtils {
    private DurationUtils() {
    }

    /**
     * Format the Duration to letter-tagged components, in order to offer some modest prettification over the default
     * ISO-8601 of {@link Duration#toString()}.
     *
     * @param duration The duration to format
     * @return The formatted duration.
     */
    public static String formatDuration(Duration duration) {
        // For example, PT1H5M becomes "1h 5m" and PT42S becomes "42s".
        return maybeTruncate(duration)
                //trim the leading PT
                .toString().substring(2)
                //insert a space after each unit letter except the last one
                .replaceAll("(\\d[HMS])(?!$)", "$1 ")
                .toLowerCase();
    }

    private static Duration maybeTruncate(Duration duration) {
        // Don't report too-small durations
        if (duration.compareTo(Duration.ofSeconds(1)) < 0) {
            return Duration.ofSeconds(1);
        }
        duration = duration.withNanos(0);

        // At an hour or more, seconds are dropped and only hours and minutes remain, e.g. 2h 3m
        // 40s becomes 2h 3m.
        if (duration.toHours() > 0) {
            duration = Duration.ofHours(duration.toHours()).plusMinutes(duration.toMinutes() % 60);
        }
        return duration;
    }

    public static void printTimeSavings(PrintWriter out, Duration avoidanceTimeSavings) {
        if (!avoidanceTimeSavings.isZero()) {
            out.println("\n" + formatDuration(avoidanceTimeSavings) + " saved by using previously built LSTs");
        }
    }
}
