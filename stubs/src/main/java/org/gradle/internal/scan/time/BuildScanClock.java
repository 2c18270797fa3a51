// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the clock of build scan events.
package org.gradle.internal.scan.time;

public interface BuildScanClock {
    /** Milliseconds since the epoch. */
    long getCurrentTime();
}
