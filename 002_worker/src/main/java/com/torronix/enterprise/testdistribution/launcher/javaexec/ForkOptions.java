package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.enterprise.testdistribution.worker.obfuscated.process.ProcessEnvironment;
import com.torronix.nullability.Nullable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * How to start a JVM: executable, class and module path, arguments and process environment.
 */
public interface ForkOptions extends ProcessEnvironment {
    JavaExecutable getJavaExecutable();

    Classpath getClasspath();

    /**
     * When empty, no --module-path argument is added.
     */
    Classpath getModulePath();

    /**
     * Placed on the command line before the temporary directory, module path, class path and main
     * class.
     */
    List<String> getJvmArgs();

    /**
     * A copy of these options with the given JVM arguments instead of the current ones.
     */
    ForkOptions withJvmArgs(List<String> jvmArgs);

    /**
     * Token in the JVM arguments that stands for the session id.
     */
    String getSessionIdPlaceholder();

    /**
     * How long the JVM may take to exit once asked to, before it is killed.
     */
    Duration getShutdownTimeout();

    /**
     * Temporary directory passed to the JVM as {@code java.io.tmpdir}, or null to keep its default.
     */
    @Nullable
    Path getTemporaryDirectory();
}
