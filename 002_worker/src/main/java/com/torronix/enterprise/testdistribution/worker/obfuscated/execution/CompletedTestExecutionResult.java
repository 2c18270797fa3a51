package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestExecutionResult.CompletedTestExecutionResult", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class CompletedTestExecutionResult implements TestExecutionResult.Completed {
    private final AllTestsCompleted allTestsCompleted;

    private CompletedTestExecutionResult() {
        this.allTestsCompleted = null;
    }

    private CompletedTestExecutionResult(AllTestsCompleted allTestsCompleted) {
        this.allTestsCompleted = Objects.requireNonNull(allTestsCompleted, "allTestsCompleted");
    }

    @Override
    public AllTestsCompleted getAllTestsCompleted() {
        return this.allTestsCompleted;
    }


    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) return true;
        return another instanceof CompletedTestExecutionResult
                && valuesEqual(0, (CompletedTestExecutionResult) another);
    }

    private boolean valuesEqual(int synth, CompletedTestExecutionResult another) {
        return allTestsCompleted.equals(another.allTestsCompleted);
    }


    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + allTestsCompleted.hashCode();
        return h;
    }


    @Override
    public String toString() {
        return "CompletedTestExecutionResult{"
                + "allTestsCompleted=" + allTestsCompleted
                + "}";
    }

    /**
     * Construct a new immutable {@code CompletedTestExecutionResult} instance.
     *
     * @param allTestsCompleted The value for the {@code allTestsCompleted} attribute
     * @return An immutable CompletedTestExecutionResult instance
     */
    public static TestExecutionResult.Completed of(AllTestsCompleted allTestsCompleted) {
        return new CompletedTestExecutionResult(allTestsCompleted);
    }
}
