/*
 * Reports Windows when os.name, lowercased, starts with "windows"; unset gives false.
 */
package io.moderne.cli.utils;

public class OperatingSystem {
    private OperatingSystem() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
