/*
 * Keeps a local history of builds and recipe runs in an H2 MVStore file and reports each one to a
 * Micrometer registry as it is recorded. Builds and runs live in two maps, "builds" and "runs",
 * each keyed by ID, with a JSON array of every record stored under that ID as the value. Every
 * read and write goes through the synchronized run method, which opens the store, hands the map to
 * a callback, commits and closes, and retries while the file is locked. A thread-local binding
 * lets a callback call builds or runs again on the store that is already open, which insert, last
 * and after rely on.
 */
package io.moderne.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.With;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.jspecify.annotations.Nullable;

public class ActivityLog {
    /**
     * Store location; when null, MVStore is opened without a file name and keeps its maps in
     * memory.
     */
    @Nullable
    Path file;
    /**
     * JavaTimeModule lets Jackson read and write the Duration fields; turning off the
     * unknown-property failure lets stored records that carry fields these classes lack still
     * deserialize.
     */
    ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Uses activity.log inside the directory returned by ConfigurationDirectory.dotModerne().
     */
    public ActivityLog() {
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    public ActivityLog(@Nullable Path file) {
        this.file = file;
    }

    /**
     * Records metrics only for the values the run carries, then appends the run to the list kept
     * under its run ID.
     */
    public void insert(Run run, MeterRegistry metricsDb) {
        if(run.getRunTime() != null) {
            // The SLA boundaries at 1, 2, 3, 5, 10 and 15 minutes become histogram buckets; the
            // outcome tag is the enum name lower-cased, e.g. MetadataOnly becomes "metadataonly".
            Timer.builder("moderne.cli.run")
                    .sla(Duration.ofMinutes(1),
                            Duration.ofMinutes(2),
                            Duration.ofMinutes(3),
                            Duration.ofMinutes(5),
                            Duration.ofMinutes(10),
                            Duration.ofMinutes(15))
                    .description("The time it takes to run recipes")
                    .tag("outcome", run.getOutcome().toString().toLowerCase())
                    .register(metricsDb)
                    .record(run.getRunTime());
        }

        // Weight is optional on a run, so the summary is skipped rather than recording a value for
        // a missing one.
        if(run.getWeight() != null) {
            DistributionSummary.builder("moderne.cli.run.weight")
                    .description("The weight of LST elements in builds")
                    .register(metricsDb)
                    .record(run.getWeight());
        }

        // The read, append and write happen inside one open store and under the method lock, so
        // two inserts with the same run ID through the same ActivityLog both end up in the list;
        // each insert grows the list by one, duplicates included. The nested runs() call reuses
        // this open map through the thread binding.
        run("runs", db -> {
            List<Run> runs = runs(run.getRunId());
            if (runs == null) {
                runs = new ArrayList<>();
            }
            runs.add(run);
            try {
                db.put(run.getRunId(), mapper.writeValueAsBytes(runs));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        });
    }

    /**
     * Unlike a run, a build always records its time, weight and file count, each tagged with the
     * detected build tool.
     */
    public void insert(Build build, MeterRegistry metricsDb) {
        String buildToolName = "other";
        String buildToolVersion = "";
        // The first non-null version wins in the order Gradle, Maven, Bazel, dotnet, Python, Node,
        // so a build reporting both Gradle and Maven versions is tagged as Gradle.
        if(build.getGradleVersion() != null) {
            buildToolName = "gradle";
            buildToolVersion = build.getGradleVersion();
        } else if(build.getMavenVersion() != null) {
            buildToolName = "maven";
            buildToolVersion = build.getMavenVersion();
        } else if(build.getBazelVersion() != null) {
            buildToolName = "bazel";
            buildToolVersion = build.getBazelVersion();
        } else if(build.getDotnetVersion() != null) {
            buildToolName = "dotnet";
            buildToolVersion = build.getDotnetVersion();
        } else if(build.getPythonVersion() != null) {
            buildToolName = "python";
            buildToolVersion = build.getPythonVersion();
        } else if(build.getNodeVersion() != null) {
            buildToolName = "node";
            buildToolVersion = build.getNodeVersion();
        }

        // The trim drops the trailing space when no version was found: "other " becomes "other",
        // while Gradle 8.5 gives "gradle 8.5".
        String buildToolNameVersion = String.format("%s %s", buildToolName, buildToolVersion).trim();

        Timer.builder("moderne.cli.build")
                .sla(Duration.ofMinutes(1),
                        Duration.ofMinutes(2),
                        Duration.ofMinutes(3),
                        Duration.ofMinutes(5),
                        Duration.ofMinutes(10),
                        Duration.ofMinutes(15))
                .description("The time it takes to run builds")
                .tag("outcome", build.getOutcome().toString().toLowerCase())
                .tag("build.tool", buildToolNameVersion)
                .tag("build.tool.version", buildToolVersion)
                .tag("build.tool.name", buildToolName)
                .register(metricsDb)
                .record(build.getBuildTime());

        DistributionSummary.builder("moderne.cli.build.weight")
                .description("The weight of LST elements in builds")
                .tag("build.tool", buildToolNameVersion)
                .tag("build.tool.version", buildToolVersion)
                .tag("build.tool.name", buildToolName)
                .register(metricsDb)
                .record(build.getWeight());

        DistributionSummary.builder("moderne.cli.build.size")
                .description("The number of files in builds")
                .tag("build.tool", buildToolNameVersion)
                .tag("build.tool.version", buildToolVersion)
                .tag("build.tool.name", buildToolName)
                .register(metricsDb)
                .record(build.getTotalSourceFiles());

        // Same append-under-one-open-store pattern as for runs, keyed by build ID.
        run("builds", db -> {
            List<Build> builds = builds(build.getBuildId());
            if (builds == null) {
                builds = new ArrayList<>();
            }
            builds.add(build);
            try {
                db.put(build.getBuildId(), mapper.writeValueAsBytes(builds));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        });
    }

    /**
     * MVMap keeps String keys in natural string order, so this returns the list under the greatest
     * build ID in that order, or null when the map is empty because lastKey is then null and
     * builds(null) returns null.
     */
    public @Nullable List<Build> last() {
        return run("builds", db ->
                builds(db.lastKey()));
    }

    /**
     * @param buildId The ID of the build to start from, not inclusive.
     * @return Every build in the log after the given build ID.
     */
    public List<List<Build>> after(@Nullable String buildId) {
        return run("builds", db -> {
            String id = buildId;
            List<List<Build>> after = new ArrayList<>();

            // With no starting ID the first key is included, so keys "a", "b", "c" give three
            // lists from after(null) but only those for "b" and "c" from after("a").
            if (id == null) {
                id = db.firstKey();
                after.add(builds(id));
            }

            if (id != null) {
                String next;
                // higherKey returns the next key strictly greater than id, so the walk works even
                // when the given buildId is not itself stored.
                while ((next = db.higherKey(id)) != null) {
                    after.add(builds(next));
                    id = next;
                }
            }

            return after;
        });
    }

    /**
     * A null ID returns null without opening the store; an ID with no entry also gives null,
     * otherwise every build recorded under it is returned in insertion order.
     */
    public @Nullable List<Build> builds(@Nullable String id) {
        if (id == null) {
            return null;
        }

        return run("builds", db -> {
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            return mapper.readValue(buildBytes, new TypeReference<List<Build>>() {});
        });
    }

    /**
     * Mirrors builds() for the "runs" map: null for a null or unknown ID, otherwise the stored
     * JSON array read back as Run objects.
     */
    public @Nullable List<Run> runs(@Nullable String id) {
        if (id == null) {
            return null;
        }

        return run("runs", db -> {
            byte[] runBytes = db.get(id);
            if (runBytes == null) {
                return null;
            }
            return mapper.readValue(runBytes, new TypeReference<List<Run>>() {});
        });
    }

    /**
     * Holds the map of the store currently open on this thread, so nested calls made from inside a
     * callback use it instead of opening the file a second time.
     */
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    /**
     * MVStore does not allow for multiple opens on the same log file
     **/
    private synchronized <T> T run(String activity, CallableFunction<MVMap<String, byte[]>, T> f) {
        // Counts open attempts; the sixth attempt throws before trying again.
        int attempts = 0;
        while (true) {
            if (++attempts > 5) {
                throw new IllegalStateException("Unable to open activity log in 5 attempts");
            }

            try {
                // A binding means this call is nested inside another run call on the same thread,
                // so the callback is handed the outer call's map whatever activity name was passed
                // here.
                MVMap<String, byte[]> map = mapByThread.get();
                if (map == null) {
                    // Canonicalising the path can throw IOException, which the outer catch
                    // rethrows unchecked without retrying.
                    try (MVStore db = MVStore.open(file == null ? null :
                            file.toFile().getCanonicalFile().toString())) {
                        map = db.openMap(activity);
                        mapByThread.set(map);
                        T ret = f.call(map);
                        // Persists what the callback wrote before try-with-resources closes the
                        // store.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        // Only a lock held elsewhere is retried, after a two second pause; the
                        // pause also follows the fifth failure, so a file locked throughout costs
                        // five pauses, about ten seconds, before the count of six throws. The
                        // finally clause clears the binding before continue takes effect.
                        if (e.getMessage().startsWith("The file is locked")) {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException ignore) {
                            }
                            continue;
                        }
                        throw e;
                    } finally {
                        // The thread binding is cleared with the store, in memory as on file.
                        mapByThread.remove();
                    }
                }
                // Nested call: no commit or close here, since the outer call commits once its own
                // callback returns.
                return f.call(map);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Callback for run: unlike java.util.function.Function it may throw IOException and may return
     * null, which run passes straight back to its caller.
     */
    interface CallableFunction<K, V> {
        @Nullable
        V call(K input) throws IOException;
    }

    /**
     * Immutable build record stored as JSON in the "builds" map; Lombok adds getters and
     * with-methods returning modified copies, and the JsonCreator constructor is how Jackson
     * rebuilds stored entries. At most one of the version fields is used for tagging metrics,
     * picked by insert.
     */
    @Getter
    @With
    public static class Build {
        private final String buildId;

        @Nullable
        private final String buildName;

        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;

        private final Outcome outcome;

        private final Duration buildTime;

        @Nullable
        private final Duration dependencyResolutionTime;

        @Nullable
        private final String mavenVersion;

        @Nullable
        private final String gradleVersion;

        @Nullable
        private final String bazelVersion;

        @Nullable
        private final String dotnetVersion;

        @Nullable
        private final String pythonVersion;

        @Nullable
        private final String nodeVersion;

        private final int totalSourceFiles;
        private final long weight;
        private final Path buildDir;

        @JsonCreator
        public Build(
                @JsonProperty("buildId") String buildId,
                @JsonProperty("buildName") @Nullable String buildName,
                @JsonProperty("repositoryOrigin") String repositoryOrigin,
                @JsonProperty("repositoryPath") String repositoryPath,
                @JsonProperty("repositoryBranch") String repositoryBranch,
                @JsonProperty("outcome") Outcome outcome,
                @JsonProperty("buildTime") Duration buildTime,
                @JsonProperty("dependencyResolutionTime") @Nullable Duration dependencyResolutionTime,
                @JsonProperty("mavenVersion") @Nullable String mavenVersion,
                @JsonProperty("gradleVersion") @Nullable String gradleVersion,
                @JsonProperty("bazelVersion") @Nullable String bazelVersion,
                @JsonProperty("dotnetVersion") @Nullable String dotnetVersion,
                @JsonProperty("pythonVersion") @Nullable String pythonVersion,
                @JsonProperty("nodeVersion") @Nullable String nodeVersion,
                @JsonProperty("totalSourceFiles") int totalSourceFiles,
                @JsonProperty("weight") long weight,
                @JsonProperty("buildDir") Path buildDir
        ) {
            this.buildId = buildId;
            this.buildName = buildName;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.buildTime = buildTime;
            this.dependencyResolutionTime = dependencyResolutionTime;
            this.mavenVersion = mavenVersion;
            this.gradleVersion = gradleVersion;
            this.bazelVersion = bazelVersion;
            this.dotnetVersion = dotnetVersion;
            this.pythonVersion = pythonVersion;
            this.nodeVersion = nodeVersion;
            this.totalSourceFiles = totalSourceFiles;
            this.weight = weight;
            this.buildDir = buildDir;
        }
    }

    /**
     * Immutable recipe run record stored as JSON in the "runs" map; runTime and weight are
     * optional, and insert records metrics for each only when it is present.
     */
    @Getter
    @With
    public static class Run {
        private final String runId;
        private final String recipe;
        private final Map<String, Object> recipeOptions;
        private final String organization;
        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;
        private final Outcome outcome;
        @Nullable
        private final Duration runTime;
        @Nullable
        private final Date lstCreationTime;
        @Nullable
        private final Integer weight;
        @Nullable
        private final Long filesWithResults;
        @Nullable
        private final Long errors;
        @Nullable
        private final Integer dataTables;
        private final Path runDir;
        @Nullable
        private final Duration dependencyResolutionTime;

        @JsonCreator
        public Run(
                @JsonProperty("runId") String runId,
                @JsonProperty("recipe") String recipe,
                @JsonProperty("recipeOptions") Map<String, Object> recipeOptions,
                @JsonProperty("organization") String organization,
                @JsonProperty("repositoryOrigin") String repositoryOrigin,
                @JsonProperty("repositoryPath") String repositoryPath,
                @JsonProperty("repositoryBranch") String repositoryBranch,
                @JsonProperty("outcome") Outcome outcome,
                @JsonProperty("runTime") @Nullable Duration runTime,
                @JsonProperty("lstCreationTime") @Nullable Date lstCreationTime,
                @JsonProperty("weight") @Nullable Integer weight,
                @JsonProperty("filesWithResults") @Nullable Long filesWithResults,
                @JsonProperty("errors") @Nullable Long errors,
                @JsonProperty("dataTables") @Nullable Integer dataTables,
                @JsonProperty("runDir") @Nullable Path runDir,
                @JsonProperty("resolutionTime") @Nullable Duration dependencyResolutionTime
        ) {
            this.runId = runId;
            this.recipe = recipe;
            this.recipeOptions = recipeOptions;
            this.organization = organization;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.runTime = runTime;
            this.lstCreationTime = lstCreationTime;
            this.weight = weight;
            this.filesWithResults = filesWithResults;
            this.errors = errors;
            this.dataTables = dataTables;
            this.runDir = runDir;
            this.dependencyResolutionTime = dependencyResolutionTime;
        }
    }

    /**
     * Jackson stores these constants by name in the log, so renaming one would stop entries
     * already written with the old name from being read; the lower-cased names also become the
     * outcome metric tag.
     */
    public enum Outcome {
        Success, Failure, MetadataOnly, NoLst, InvalidScmMetadata, Downloaded
    }
}
