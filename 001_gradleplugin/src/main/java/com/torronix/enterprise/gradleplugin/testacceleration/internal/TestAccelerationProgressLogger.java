package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import org.gradle.internal.logging.progress.ProgressLoggerFactory;

/**
 * Logs test acceleration progress through the build's progress loggers.
 */
public final class TestAccelerationProgressLogger {

    private final ProgressLoggerFactory progressLoggerFactory;

    /**
     * Holds the build's factory from which progress loggers are created.
     */
    public TestAccelerationProgressLogger(ProgressLoggerFactory progressLoggerFactory) {
        this.progressLoggerFactory = progressLoggerFactory;
    }
}
