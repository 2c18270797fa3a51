/*
 * Maps the running JVM onto one of three platform constants; current() classifies the os.name
 * system property and yields null for any other platform.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.platform;

import com.torronix.nullability.Nullable;

import java.util.Locale;

public enum OperatingSystem {

    WINDOWS("windows"),
    LINUX("linux"),
    MAC_OS("macos");

    private final String shortName;

    OperatingSystem(String shortName) {
        this.shortName = shortName;
    }

    @Nullable
    public static OperatingSystem current() {
        // Lowercasing with Locale.ROOT keeps the substring checks locale-independent; for example
        // "Mac OS X" becomes "mac os x" and matches MAC_OS, while "FreeBSD" matches nothing and
        // yields null.
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("windows")) {
            return OperatingSystem.WINDOWS;
        } else if (osName.contains("mac os x") || osName.contains("darwin") || osName.contains("osx")) {
            return OperatingSystem.MAC_OS;
        } else if (osName.contains("linux")) {
            return OperatingSystem.LINUX;
        } else {
            return null;
        }
    }

}
