// Stand-in for the agent's worker API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.agent.protocol;

import com.torronix.enterprise.testdistribution.buildenv.jvm.JavaInstallation;
import com.torronix.enterprise.testdistribution.buildenv.jvm.JavaVersion;

/**
 * The tools installed on the agent's machine.
 */
public interface BuildEnvironment {

    /**
     * Answers an installation of the given major version, or fails if there is none.
     */
    JavaInstallation getJavaInstallation(JavaVersion version);
}
