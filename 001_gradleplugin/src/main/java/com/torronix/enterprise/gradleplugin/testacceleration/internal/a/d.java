package com.torronix.enterprise.gradleplugin.testacceleration.internal.a;

/**
 * What the running build tool offers, found by the types it has.
 */
public final class d {

    private d() {
    }

    /**
     * Whether the build tool has a snapshotting service.
     */
    public static boolean j() {
        return present("org.gradle.internal.snapshot.SnapshottingService");
    }

    /**
     * Whether the build tool has a file hasher service.
     */
    public static boolean d() {
        return present("org.gradle.internal.hash.FileHasher");
    }

    private static boolean present(String type) {
        try {
            Class.forName(type, false, d.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
