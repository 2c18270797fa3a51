// Stand-in for the agent's build environment API (host program, not fetched): what 002_worker calls.
package com.torronix.enterprise.testdistribution.buildenv.jvm;

import java.nio.file.Path;

/**
 * A Java installation on the agent's machine.
 */
public interface JavaInstallation {

    /**
     * The installation's java launcher, e.g. {@code <java.home>/bin/java}.
     */
    Path getJava();
}
