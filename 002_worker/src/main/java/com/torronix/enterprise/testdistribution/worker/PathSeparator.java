/*
 * Handles paths that may use either slash style: it recognises both separators, trims one trailing
 * separator, takes the last path element, and rewrites every separator to the style of the chosen
 * constant.
 */
package com.torronix.enterprise.testdistribution.worker;

enum PathSeparator {

    FORWARD_SLASH('/'),
    BACKSLASH('\\');

    private final char value;

    PathSeparator(char value) {
        this.value = value;
    }

    char getValue() {
        return value;
    }

    static boolean isSeparator(char c) {
        return (FORWARD_SLASH.value == c) || (BACKSLASH.value == c);
    }

    /**
     * Needs a non-empty path, since it reads the character at length minus one; only one trailing
     * separator is removed, so "a//" becomes "a/".
     */
    static String stripTrailingSeparator(String path) {
        String stripped = path;
        int lastChar = path.length() - 1;
        if (isSeparator(path.charAt(lastChar))) {
            stripped = path.substring(0, lastChar);
        }
        return stripped;
    }

    static String baseName(String path) {
        String strippedPath = stripTrailingSeparator(path);
        // Whichever separator appears last wins: "x\y/z/" strips to "x\y/z" and yields "z".
        return strippedPath.substring(
                Math.max(strippedPath.lastIndexOf(FORWARD_SLASH.value), strippedPath.lastIndexOf(BACKSLASH.value)) + 1
        );
    }

    String convertSeparators(String path) {
        char other = this == FORWARD_SLASH ? BACKSLASH.value : FORWARD_SLASH.value;
        return path.replace(other, this.value);
    }
}
