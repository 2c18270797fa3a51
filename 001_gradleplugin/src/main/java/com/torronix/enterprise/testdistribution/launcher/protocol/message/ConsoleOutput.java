package com.torronix.enterprise.testdistribution.launcher.protocol.message;

/**
 * Console output of a remote test launcher.
 */
public final class ConsoleOutput {

    private ConsoleOutput() {
    }

    /**
     * Handles a line of output: the executor it came from, whether it went to the error stream, and the text.
     */
    @FunctionalInterface
    public interface Handler {
        /**
         * LauncherOutputLogger::log matches this signature and can serve as a handler.
         */
        void handle(String executor, boolean error, String text);
    }
}
