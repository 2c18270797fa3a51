package com.torronix.enterprise.testdistribution.worker.obfuscated.version;

import org.immutables.value.Value;

@Value.Immutable
public abstract class Version implements Comparable {

    public static Version ofMajorVersion(int majorVersion) {
        return ImmutableVersion.of(majorVersion);
    }

    public abstract int getMajorVersion();

    public int compareVersion(Version that) {
        return Integer.compare(this.getMajorVersion(), that.getMajorVersion());
    }

    @Override
    public String toString() {
        // Majors above 8 print bare and lower ones print with a "1." prefix, so 11 gives "11" and
        // 8 gives "1.8".
        return getMajorVersion() > 8 ? String.valueOf(getMajorVersion()) : "1." + getMajorVersion();
    }

    /**
     * Casts without a check, so comparing with anything that is not a Version throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object that) {
        return compareVersion((Version) that);
    }
}
