// Stand-in for the org.dorlerio library (maker's own, not fetched): string helpers.
package org.dorlerio.internal;

import org.dorlerio.internal.lang.Nullable;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(@Nullable String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * A count of zero or less gives the empty string.
     */
    public static String repeat(String s, int count) {
        return count <= 0 ? "" : s.repeat(count);
    }
}
