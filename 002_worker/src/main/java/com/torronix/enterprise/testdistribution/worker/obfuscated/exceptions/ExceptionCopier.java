package com.torronix.enterprise.testdistribution.worker.obfuscated.exceptions;

import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 *  Creates a copy of an exception through the given factory, using an adjusted message and the original cause,
 *  and copies the suppressed exceptions from the original one.
 */
public class ExceptionCopier {

    public static <T extends Throwable> T copy(Throwable exception, BiFunction<String, Throwable, T> instantiator, UnaryOperator<String> adjustMessage) {
        // The cause is carried over unchanged, but the stack trace is not copied, so the copy
        // reports where it was created.
        T copy = instantiator.apply(adjustMessage.apply(exception.getMessage()), exception.getCause());
        for (Throwable suppressed : exception.getSuppressed()) {
            copy.addSuppressed(suppressed);
        }
        return copy;
    }

}
