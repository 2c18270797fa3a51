// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a colon-separated project or task path.
package org.gradle.util;

import com.torronix.nullability.Nullable;

public final class Path {
    public static final Path ROOT = new Path(":");

    private final String path;

    private Path(String path) {
        this.path = path;
    }

    public static Path path(String path) {
        return path.equals(":") ? ROOT : new Path(path);
    }

    public String getPath() {
        return path;
    }

    /** ":app:test" gives ":app", ":test" gives ":", ":" and a relative one-segment path give null. */
    @Nullable
    public Path getParent() {
        int last = path.lastIndexOf(':');
        if (this == ROOT || last < 0) {
            return null;
        }
        return last == 0 ? ROOT : new Path(path.substring(0, last));
    }

    /** The last segment, null for the root. */
    @Nullable
    public String getName() {
        return this == ROOT ? null : path.substring(path.lastIndexOf(':') + 1);
    }

    @Override
    public String toString() {
        return path;
    }
}
