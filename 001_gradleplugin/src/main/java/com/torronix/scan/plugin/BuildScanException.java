package com.torronix.scan.plugin;

/**
 * Fails the build with a message for the user.
 */
public class BuildScanException extends RuntimeException {

    /**
     * Unchecked; the message reaches the user as is, so write it as full sentences.
     */
    public BuildScanException(String message) {
        super(message);
    }
}
