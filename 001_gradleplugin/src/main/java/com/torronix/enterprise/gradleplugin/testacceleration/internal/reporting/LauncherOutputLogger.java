package com.torronix.enterprise.gradleplugin.testacceleration.internal.reporting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the console output of remote test launchers in the build's log.
 */
public final class LauncherOutputLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(LauncherOutputLogger.class);

    private LauncherOutputLogger() {
    }

    public static void log(String executor, boolean error, String text) {
        // Error-stream output is logged at warn so it shows at the default log level; standard
        // output only at info.
        if (error) {
            LOGGER.warn("[{}] {}", executor, text);
        } else {
            LOGGER.info("[{}] {}", executor, text);
        }
    }
}
