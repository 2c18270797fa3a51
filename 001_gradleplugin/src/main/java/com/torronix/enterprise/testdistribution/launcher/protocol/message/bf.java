package com.torronix.enterprise.testdistribution.launcher.protocol.message;

/**
 * Console output of a remote test launcher.
 */
public final class bf {

    private bf() {
    }

    /**
     * Handles a line of output: the executor it came from, whether it went to the error stream, and the text.
     */
    @FunctionalInterface
    public interface b {
        void a(String executor, boolean error, String text);
    }
}
