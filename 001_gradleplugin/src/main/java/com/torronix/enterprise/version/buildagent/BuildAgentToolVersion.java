package com.torronix.enterprise.version.buildagent;

import java.util.Arrays;

/**
 * A version of the build tool, e.g. "8.5" or "7.0-rc-1". A version with a suffix comes before the
 * same version without one.
 */
public final class BuildAgentToolVersion {

    private final int[] numbers;
    private final boolean preRelease;

    private BuildAgentToolVersion(String version) {
        // Everything from the first hyphen is a suffix, and only its presence counts: 7.0-rc-1 and
        // 7.0-milestone-2 rank the same.
        int suffix = version.indexOf('-');
        String base = suffix < 0 ? version : version.substring(0, suffix);
        // A part that is not a number, as in 8.x, throws NumberFormatException.
        this.numbers = Arrays.stream(base.split("\\.")).mapToInt(Integer::parseInt).toArray();
        this.preRelease = suffix >= 0;
    }

    public static BuildAgentToolVersion parse(String version) {
        return new BuildAgentToolVersion(version);
    }

    /**
     * Whether this version is at least the given one.
     */
    public boolean isAtLeast(BuildAgentToolVersion minimum) {
        // Missing parts count as 0, so 7 equals 7.0.0.
        for (int i = 0; i < Math.max(numbers.length, minimum.numbers.length); i++) {
            int mine = i < numbers.length ? numbers[i] : 0;
            int theirs = i < minimum.numbers.length ? minimum.numbers[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        // Same numbers: a pre-release is below its release, so 7.0-rc-1 is not at least 7.0, while
        // 7.0 is at least 7.0-rc-1.
        return !preRelease || minimum.preRelease;
    }
}
