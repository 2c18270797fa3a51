package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import org.gradle.internal.logging.progress.ProgressLoggerFactory;

/**
 * Logs test acceleration progress through the build's progress loggers.
 */
public final class b_2 {

    private final ProgressLoggerFactory progressLoggerFactory;

    public b_2(ProgressLoggerFactory progressLoggerFactory) {
        this.progressLoggerFactory = progressLoggerFactory;
    }
}
