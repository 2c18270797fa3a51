/*
 * Maps the JVM's os.name property to one of three known operating systems, each carrying the path
 * separator its file paths use; a name it does not recognise yields null.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.nullability.Nullable;

import java.util.Locale;

public enum OperatingSystem {

    WINDOWS(PathSeparator.BACKSLASH), LINUX(PathSeparator.FORWARD_SLASH), MAC_OS(PathSeparator.FORWARD_SLASH);

    private final PathSeparator fileSeparator;

    OperatingSystem(PathSeparator fileSeparator) {
        this.fileSeparator = fileSeparator;
    }

    @Nullable
    public static OperatingSystem current() {
        return fromOsName(System.getProperty("os.name"));
    }

    @Nullable
    static OperatingSystem fromOsName(String osName) {
        // The match is a case-insensitive substring test run in order, so a name containing both
        // "windows" and "linux" gives WINDOWS; Locale.ROOT keeps lowercasing independent of the
        // default locale.
        String lowerCaseOsName = osName.toLowerCase(Locale.ROOT);
        if (lowerCaseOsName.contains("windows")) {
            return WINDOWS;
        } else if (lowerCaseOsName.contains("mac os x") || lowerCaseOsName.contains("darwin") || lowerCaseOsName
            .contains("osx")) {
            return MAC_OS;
        } else if (lowerCaseOsName.contains("linux")) {
            return LINUX;
        }
        return null;
    }

    PathSeparator getFileSeparator() {
        return fileSeparator;
    }
}
