package com.torronix.enterprise.gradleplugin.testacceleration.internal.reporting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the console output of remote test launchers in the build's log.
 */
public final class b {

    private static final Logger LOGGER = LoggerFactory.getLogger(b.class);

    private b() {
    }

    public static void a(String executor, boolean error, String text) {
        if (error) {
            LOGGER.warn("[{}] {}", executor, text);
        } else {
            LOGGER.info("[{}] {}", executor, text);
        }
    }
}
