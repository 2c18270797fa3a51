/*
 * Pairs a java executable path with its major Java version. Only the path is read back through a
 * getter; the version appears only in toString, for example "/usr/bin/java (Java 17)", which
 * JavaExecLauncher puts into its launch failure message.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.nio.file.Path;

/**
 * A java launcher executable and the major Java version it runs.
 */
public final class JavaExecutable {
    private final Path executable;
    private final int majorVersion;

    private JavaExecutable(Path executable, int majorVersion) {
        this.executable = executable;
        this.majorVersion = majorVersion;
    }

    public static JavaExecutable of(Path executable, int majorVersion) {
        return new JavaExecutable(executable, majorVersion);
    }

    public Path getExecutable() {
        return executable;
    }

    @Override
    public String toString() {
        return executable + " (Java " + majorVersion + ")";
    }
}
