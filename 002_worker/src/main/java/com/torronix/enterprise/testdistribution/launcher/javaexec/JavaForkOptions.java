/*
 * Holds one immutable set of fork options. The list, map and set are copied into unmodifiable
 * collections that keep their insertion order, and withJvmArgs builds a new instance rather than
 * changing this one. JavaExecLauncher reads these values to build the command line and the
 * environment, copying the overrides before it adds CLASSPATH.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.nullability.Nullable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JavaForkOptions implements ForkOptions {
    private final JavaExecutable javaExecutable;
    private final Path workingDirectory;
    private final Classpath classpath;
    private final Classpath modulePath;
    private final List<String> jvmArgs;
    private final Map<String, String> environment;
    private final Set<String> environmentRemovals;
    private final String sessionIdPlaceholder;
    private final Duration shutdownTimeout;
    private final @Nullable Path temporaryDirectory;

    /**
     * The copies mean that later changes to the caller's list, map or set do not reach these
     * options. Classpath is immutable already, so both class paths are shared as they are.
     */
    private JavaForkOptions(JavaExecutable javaExecutable, Path workingDirectory, Classpath classpath, Classpath modulePath, List<String> jvmArgs, Map<String, String> environment, Set<String> environmentRemovals, String sessionIdPlaceholder, Duration shutdownTimeout, @Nullable Path temporaryDirectory) {
        this.javaExecutable = javaExecutable;
        this.workingDirectory = workingDirectory;
        this.classpath = classpath;
        this.modulePath = modulePath;
        this.jvmArgs = Collections.unmodifiableList(new ArrayList<>(jvmArgs));
        this.environment = Collections.unmodifiableMap(new LinkedHashMap<>(environment));
        this.environmentRemovals = Collections.unmodifiableSet(new LinkedHashSet<>(environmentRemovals));
        this.sessionIdPlaceholder = sessionIdPlaceholder;
        this.shutdownTimeout = shutdownTimeout;
        this.temporaryDirectory = temporaryDirectory;
    }

    /**
     * Takes its arguments in the same order as the constructor.
     */
    public static JavaForkOptions of(JavaExecutable javaExecutable, Path workingDirectory, Classpath classpath, Classpath modulePath, List<String> jvmArgs, Map<String, String> environment, Set<String> environmentRemovals, String sessionIdPlaceholder, Duration shutdownTimeout, @Nullable Path temporaryDirectory) {
        return new JavaForkOptions(javaExecutable, workingDirectory, classpath, modulePath, jvmArgs, environment, environmentRemovals, sessionIdPlaceholder, shutdownTimeout, temporaryDirectory);
    }

    @Override
    public JavaExecutable getJavaExecutable() {
        return javaExecutable;
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public Classpath getClasspath() {
        return classpath;
    }

    @Override
    public Classpath getModulePath() {
        return modulePath;
    }

    @Override
    public List<String> getJvmArgs() {
        return jvmArgs;
    }

    @Override
    public JavaForkOptions withJvmArgs(List<String> jvmArgs) {
        // Every other field is reused unchanged; the new jvmArgs list is copied again in the
        // constructor.
        return new JavaForkOptions(javaExecutable, workingDirectory, classpath, modulePath, jvmArgs, environment, environmentRemovals, sessionIdPlaceholder, shutdownTimeout, temporaryDirectory);
    }

    @Override
    public Map<String, String> getEnvironmentOverrides() {
        // The returned map is unmodifiable, so a caller that adds entries must copy it first.
        return environment;
    }

    @Override
    public Set<String> getEnvironmentRemovals() {
        return environmentRemovals;
    }

    @Override
    public String getSessionIdPlaceholder() {
        return sessionIdPlaceholder;
    }

    @Override
    public Duration getShutdownTimeout() {
        return shutdownTimeout;
    }

    @Override
    public @Nullable Path getTemporaryDirectory() {
        // Null means no -Djava.io.tmpdir argument is added, and the JVM keeps its default
        // temporary directory.
        return temporaryDirectory;
    }
}
