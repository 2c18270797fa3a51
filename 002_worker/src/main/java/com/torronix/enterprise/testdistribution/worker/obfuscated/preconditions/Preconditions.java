/*
 * Throws IllegalStateException or IllegalArgumentException when a condition is false. The message
 * comes from a Callable, which is only called when the check fails. Both checks share one builder,
 * which takes the constructor of the exception type from a String.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.preconditions;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Preconditions {

    public static void checkState(boolean expression, Callable<?> errorMessage) {
        if (!expression) {
            throw buildException(errorMessage, IllegalStateException::new);
        }
    }

    public static void checkArgument(boolean expression, Callable<?> errorMessage) {
        if (!expression) {
            throw buildException(errorMessage, IllegalArgumentException::new);
        }
    }

    private static <T extends Throwable> T buildException(Callable<?> errorMessage, Function<String, T> exceptionConstructor) {
        // This text is kept if the Callable throws, so a message that fails to render still gives
        // the intended exception type instead of the rendering error.
        String message = "Error message could not be rendered (see suppressed exception).";
        // a failure while rendering the message is attached to the resulting exception as suppressed
        Optional<Exception> suppressed = Optional.empty();
        try {
            // String.valueOf turns a null result into the text "null".
            message = String.valueOf(errorMessage.call());
        } catch (Exception e) {
            suppressed = Optional.of(e);
        }
        T ex = exceptionConstructor.apply(message);

        suppressed.ifPresent((Consumer<Exception>) ex::addSuppressed);
        return ex;
    }

}
