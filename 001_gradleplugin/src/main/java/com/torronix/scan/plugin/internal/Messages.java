package com.torronix.scan.plugin.internal;

public final class Messages {

    private Messages() {
    }

    /**
     * The lines of a message joined into one text.
     */
    public static String join(String[] lines) {
        // Lines are joined with a line feed, not the platform line separator.
        return String.join("\n", lines);
    }
}
