package com.torronix.enterprise.testdistribution.launcher.javaexec;

/**
 * Failure to start, reach or stop a forked JVM.
 */
public class ExecException extends RuntimeException {
    /**
     * Unchecked, so it can pass through Callable actions and stream code; the cause holds the
     * underlying failure.
     */
    public ExecException(String message, Throwable cause) {
        super(message, cause);
    }
}
