/*
 * Holds the settings for running tests in a forked VM. These cover the working directory, runtime
 * classpath and module path, Java version, JVM arguments, environment, a session id token and a
 * shutdown timeout.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.immutables.value.Value;

@Value.Immutable
public interface TestWorkerConfig {

    Class<? extends TestWorkerConfig> TYPE = ImmutableTestWorkerConfig.class;

    /**
     * All eight values go positionally to ImmutableTestWorkerConfig.of. Swapping two List<String>
     * arguments, such as runtimeClasspath and modulePath, still compiles but mixes them up.
     */
    static TestWorkerConfig create(String workingDirectory, List<String> runtimeClasspath, List<String> modulePath, RemoteJavaVersion javaVersion, List<String> jvmArgs, Map<String, String> environment, String sessionIdPlaceholder, Duration forkedVMShutdownTimeout) {
        return ImmutableTestWorkerConfig.of(workingDirectory, runtimeClasspath, modulePath, javaVersion, jvmArgs, environment, sessionIdPlaceholder, forkedVMShutdownTimeout);
    }

    String getWorkingDirectory();

    List<String> getRuntimeClasspath();

    List<String> getModulePath();

    /** Java version used for tests execution. */
    RemoteJavaVersion getJavaVersion();

    List<String> getJvmArgs();

    Map<String, String> getEnvironment();

    /**
     * Token that stands for the session id within the configured JVM arguments.
     */
    String getSessionIdPlaceholder();

    Duration getForkedVMShutdownTimeout();
}
