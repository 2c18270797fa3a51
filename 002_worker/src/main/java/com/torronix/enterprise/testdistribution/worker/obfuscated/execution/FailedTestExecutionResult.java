package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestExecutionResult.FailedTestExecutionResult", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class FailedTestExecutionResult implements TestExecutionResult.Failed {
    private final @Nullable
    ThrowablePlaceholder failure;

    private FailedTestExecutionResult() {
        this.failure = null;
    }

    private FailedTestExecutionResult(@Nullable ThrowablePlaceholder failure) {
        this.failure = failure;
    }

    @Override
    public @Nullable
    ThrowablePlaceholder getFailure() {
        return failure;
    }


    @Override
    public boolean equals(@javax.annotation.Nullable Object another) {
        if (this == another) return true;
        return another instanceof FailedTestExecutionResult
                && valuesEqual(0, (FailedTestExecutionResult) another);
    }

    private boolean valuesEqual(int synth, FailedTestExecutionResult another) {
        return Objects.equals(failure, another.failure);
    }


    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + Objects.hashCode(failure);
        return h;
    }


    @Override
    public String toString() {
        return "FailedTestExecutionResult{"
                + "failure=" + failure
                + "}";
    }

    /**
     * Construct a new immutable {@code FailedTestExecutionResult} instance.
     *
     * @param failure The value for the {@code failure} attribute
     * @return An immutable FailedTestExecutionResult instance
     */
    public static TestExecutionResult.Failed of(@Nullable ThrowablePlaceholder failure) {
        return new FailedTestExecutionResult(failure);
    }
}
