/*
 * Models the outcome of a test plan as one of two immutable variants: completed, carrying the
 * final AllTestsCompleted message, or failed, carrying a failure. Callers either branch with fold
 * or call the getter matching the variant.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;
import com.torronix.nullability.Nullable;

import java.util.function.Function;

import org.immutables.value.Value;

/**
 * Represents the result of the execution of a
 * {@link com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution}.
 */
public interface TestExecutionResult {
    static TestExecutionResult completed(AllTestsCompleted allTestsCompleted) {
        return CompletedTestExecutionResult.of(allTestsCompleted);
    }

    static TestExecutionResult failed(ThrowablePlaceholder failure) {
        return FailedTestExecutionResult.of(failure);
    }

    AllTestsCompleted getAllTestsCompleted();

    @Nullable
    ThrowablePlaceholder getFailure();

    /**
     * Dispatches on whether getFailure is null. A completed result always takes the first branch,
     * since its failure is always null.
     */
    default <T> T fold(Function<AllTestsCompleted, T> onCompleted, Function<ThrowablePlaceholder, T> onFailed) {
        if (getFailure() == null) {
            return onCompleted.apply(getAllTestsCompleted());
        } else {
            return onFailed.apply(getFailure());
        }
    }

    /**
     * Reports no failure, which is what makes fold choose the onCompleted branch.
     */
    @Value.Immutable
    interface Completed extends TestExecutionResult {
        @Override
        default ThrowablePlaceholder getFailure() {
            return null;
        }
    }

    /**
     * Has no completion message, so asking for one throws IllegalStateException; callers should
     * check getFailure or use fold.
     */
    @Value.Immutable
    interface Failed extends TestExecutionResult {
        @Override
        default AllTestsCompleted getAllTestsCompleted() {
            throw new IllegalStateException("Test execution failed, please see #getFailure for more details");
        }
    }
}
