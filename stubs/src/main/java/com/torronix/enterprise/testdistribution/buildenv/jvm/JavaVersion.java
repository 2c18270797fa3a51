// Stand-in for the agent's build environment API (host program, not fetched): the worker carried its own
// copy of this class as obfuscated.version.Version; it moved here under the name TestWorkerSession uses.
package com.torronix.enterprise.testdistribution.buildenv.jvm;

import org.immutables.value.Value;

@Value.Immutable
public abstract class JavaVersion implements Comparable {

    public static JavaVersion ofMajorVersion(int majorVersion) {
        return ImmutableJavaVersion.of(majorVersion);
    }

    public abstract int getMajorVersion();

    public int compareVersion(JavaVersion that) {
        return Integer.compare(this.getMajorVersion(), that.getMajorVersion());
    }

    @Override
    public String toString() {
        // Majors above 8 print bare and lower ones print with a "1." prefix, so 11 gives "11" and
        // 8 gives "1.8".
        return getMajorVersion() > 8 ? String.valueOf(getMajorVersion()) : "1." + getMajorVersion();
    }

    /**
     * Casts without a check, so comparing with anything that is not a JavaVersion throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object that) {
        return compareVersion((JavaVersion) that);
    }
}
