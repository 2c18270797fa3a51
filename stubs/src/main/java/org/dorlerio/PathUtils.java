// Stand-in for the org.dorlerio library (maker's own, not fetched): path text helpers.
package org.dorlerio;

public class PathUtils {
    private PathUtils() {
    }

    public static String separatorsToUnix(String path) {
        return path.replace('\\', '/');
    }
}
