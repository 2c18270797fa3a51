package com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class FailureUnwrapper {

    /**
     * Strips the wrappers that futures put around a task's failure, so the task's own exception
     * is returned; any other throwable is returned as it is.
     */
    public static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        // Nested wrappers are stripped in turn; a wrapper with no cause is returned as it is,
        // never null.
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
