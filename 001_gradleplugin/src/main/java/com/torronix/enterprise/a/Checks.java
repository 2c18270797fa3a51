package com.torronix.enterprise.a;

import com.torronix.nullability.Nullable;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Answers the value, or fails with a NullPointerException carrying the message when it is null.
     */
    public static <T> T notNull(@Nullable T value, Supplier<String> message) {
        // The supplier is called only when the value is null, so building the message costs
        // nothing otherwise.
        return Objects.requireNonNull(value, message);
    }
}
