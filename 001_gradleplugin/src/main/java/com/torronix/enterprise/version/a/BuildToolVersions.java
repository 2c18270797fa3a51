package com.torronix.enterprise.version.a;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;

/**
 * Build tool versions that features and messages depend on.
 */
public final class BuildToolVersions {

    /** Gradle 2.0: below it, build scans are not supported at all. */
    public static final BuildAgentToolVersion VERSION_2_0 = BuildAgentToolVersion.parse("2.0");
    /** Gradle 5.0: from it, the build scan plugin is the one to use. */
    public static final BuildAgentToolVersion VERSION_5_0 = BuildAgentToolVersion.parse("5.0");
    /** Gradle 6.0: the first version this plugin supports. */
    public static final BuildAgentToolVersion VERSION_6_0 = BuildAgentToolVersion.parse("6.0");
    /** Gradle 7.0: the first version on which the plugin may be applied more than once. */
    public static final BuildAgentToolVersion VERSION_7_0 = BuildAgentToolVersion.parse("7.0");
    /** Gradle 7.4: the first version whose tasks can be marked not compatible with the configuration cache. */
    public static final BuildAgentToolVersion VERSION_7_4 = BuildAgentToolVersion.parse("7.4");

    /**
     * The constants are parsed once when the class loads; compare with isAtLeast, so 6.0-rc-1 is
     * not at least VERSION_6_0.
     */
    private BuildToolVersions() {
    }
}
