package com.torronix.enterprise.gradleplugin.testacceleration.internal.a;

/**
 * What the running build tool offers, found by the types it has.
 */
public final class BuildToolFeatures {

    private BuildToolFeatures() {
    }

    /**
     * Whether the build tool has a snapshotting service.
     */
    public static boolean hasSnapshottingService() {
        return present("org.gradle.internal.snapshot.SnapshottingService");
    }

    /**
     * Whether the build tool has a file hasher service.
     */
    public static boolean hasFileHasher() {
        return present("org.gradle.internal.hash.FileHasher");
    }

    private static boolean present(String type) {
        try {
            // Looks the type up without initializing it, so probing runs no static code; a missing
            // type means the feature is absent.
            Class.forName(type, false, BuildToolFeatures.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
