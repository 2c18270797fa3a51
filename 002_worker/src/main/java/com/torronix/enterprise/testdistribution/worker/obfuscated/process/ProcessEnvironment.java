/*
 * Supplies a launched process's working directory, variables to set, and inherited variables to
 * drop.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.process;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

public interface ProcessEnvironment {
    Path getWorkingDirectory();

    Map<String, String> getEnvironmentOverrides();

    Set<String> getEnvironmentRemovals();
}
