/*
 * Represents the result of test discovery as one of two Immutables values: a valid plan with test
 * IDs, execution requirements and retry selectors, or a failed plan holding only the failure.
 * Callers must check getFailure first, because the failed variant throws IllegalStateException
 * from each set getter, and so from testCount.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.nullability.Nullable;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

public interface TestPlan {
    /**
     * Requirements and retry selectors default to empty sets; the generated value copies the IDs
     * into an unmodifiable set and rejects null elements.
     */
    static TestPlan valid(Set<TestId> testIds) {
        return ValidTestPlanImpl.of(testIds, Collections.emptySet(), Collections.emptySet());
    }

    static TestPlan valid(Set<TestId> testIds, Set<ExecutionLocation> testRequirements) {
        return ValidTestPlanImpl.of(testIds, testRequirements, Collections.emptySet());
    }

    static TestPlan validWithRetry(Set<TestId> testIds, Set<TestSelector> retryTestSelectors) {
        return ValidTestPlanImpl.of(testIds, Collections.emptySet(), retryTestSelectors);
    }

    static TestPlan failed(ThrowablePlaceholder failure) {
        return ImmutableFailedTestPlan.of(failure);
    }

    Set<TestId> getTestIds();

    Set<ExecutionLocation> getTestRequirements();

    @Value.Immutable
    interface ValidTestPlan extends TestPlan {
        /**
         * A valid plan carries no failure, so getFailure is fixed to null here.
         */
        @Override
        default ThrowablePlaceholder getFailure() {
            return null;
        }
    }

    @Value.Immutable
    interface FailedTestPlan extends TestPlan {
        @Override
        default Set<TestId> getTestIds() {
            throw new IllegalStateException("Test discovery failed, please see #getFailure for more details");
        }

        @Override
        default Set<TestSelector> getRetryTestSelectors() {
            throw new IllegalStateException("Test discovery failed, please see #getFailure for more details");
        }

        @Override
        default Set<ExecutionLocation> getTestRequirements() {
            throw new IllegalStateException("Test discovery failed, please see #getFailure for more details");
        }
    }

    Class<? extends TestPlan> VALID_TYPE = ValidTestPlanImpl.class;

    Class<? extends TestPlan> FAILED_TYPE = ImmutableFailedTestPlan.class;

    @Nullable
    ThrowablePlaceholder getFailure();

    Set<TestSelector> getRetryTestSelectors();

    /**
     * Counts through getTestIds, so on a failed plan it throws instead of returning 0.
     */
    default int testCount() {
        return getTestIds().size();
    }
}
