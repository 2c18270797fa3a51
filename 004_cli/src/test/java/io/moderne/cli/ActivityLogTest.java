/*
 * Exercises ActivityLog, which stores builds and recipe runs and records Micrometer meters on each
 * insert. The first test inserts builds, reads them back with last and after, and checks the build
 * timer and size summary by tag. The second stores runs in a file-backed log and in a log with a
 * null path, then reads them by id.
 */
package io.moderne.cli;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class ActivityLogTest {
    @TempDir
    Path tmp;

    /**
     * Only the build id and Maven version vary; the fixed 12 is what feeds the size summary
     * checked below.
     */
    private static ActivityLog.Build build(String id, String mavenVersion) {
        return new ActivityLog.Build(id, null, "github.com/o/r", "o/r", "main", ActivityLog.Outcome.Success,
                Duration.ofSeconds(90), null, mavenVersion, null, null, null, null, null, 12, 3000L, Path.of("b"));
    }

    @Test
    void buildsInsertLastAfterAndMeters() {
        ActivityLog log = new ActivityLog(tmp.resolve("activity.log"));
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        assertNull(log.last());
        log.insert(build("20240101000000-a", "3.9.6"), meters);
        log.insert(build("20240101000001-b", null), meters);
        log.insert(build("20240101000002-c", null), meters);
        // Reinserting the same id is expected to join the existing group, so last() returns both
        // "c" records as one list.
        log.insert(build("20240101000002-c", null), meters);

        assertEquals(2, log.last().size());
        assertEquals("20240101000002-c", log.last().get(0).getBuildId());

        // The preemptive timeout aborts the test if after runs past 20 seconds; after an id it is
        // expected to return only the later groups, in order.
        List<List<ActivityLog.Build>> after = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> log.after("20240101000000-a"));
        assertEquals(List.of("20240101000001-b", "20240101000002-c"),
                after.stream().map(b -> b.get(0).getBuildId()).collect(Collectors.toList()));
        assertEquals(3, log.after(null).size());

        assertEquals(1, meters.get("moderne.cli.build").tag("build.tool", "maven 3.9.6").timer().count());
        // Only "a" has a Maven version, so the other three inserts, duplicate included, each count
        // under "other".
        assertEquals(3, meters.get("moderne.cli.build").tag("build.tool.name", "other").timer().count());
        // 36.0 is three "other" inserts times the size 12 of each build.
        assertEquals(36.0, meters.get("moderne.cli.build.size").tag("build.tool", "other").summary().totalAmount());
    }

    @Test
    void runsInsertAndRead() {
        ActivityLog log = new ActivityLog(tmp.resolve("activity.log"));
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        ActivityLog.Run run = new ActivityLog.Run("r1", "org.example.Recipe", Map.of("a", "b"), "org", "origin",
                "path", "main", ActivityLog.Outcome.MetadataOnly, Duration.ofSeconds(5), null, 7, 1L, 0L, 2,
                Path.of("run"), Duration.ofSeconds(1));
        log.insert(run, meters);
        // The copy has no run time and no weight, so the timer count of 1 and weight total of 7.0
        // below come from the first run alone.
        log.insert(run.withRunTime(null).withWeight(null), meters);

        List<ActivityLog.Run> runs = log.runs("r1");
        assertEquals(2, runs.size());
        assertEquals(Map.of("a", "b"), runs.get(0).getRecipeOptions());
        assertEquals(Duration.ofSeconds(1), runs.get(0).getDependencyResolutionTime());
        assertNull(runs.get(1).getRunTime());
        // An unknown id is expected to give null, not an empty list.
        assertNull(log.runs("missing"));
        assertEquals(1, meters.get("moderne.cli.run").tag("outcome", "metadataonly").timer().count());
        assertEquals(7.0, meters.get("moderne.cli.run.weight").summary().totalAmount());

        ActivityLog inMemory = new ActivityLog(null);
        inMemory.insert(run, new SimpleMeterRegistry());
        assertNull(inMemory.builds("r1"), "the runs map is not read as builds");
    }
}
