/*
 * Wraps a set of test plans and derives summaries across them: whether any plan has tests, the
 * total test count, the union of test ids and the first recorded failure. withFilteredTests
 * rebuilds each plan so it keeps only the ids a predicate accepts, and it drops plans that are
 * left empty. Values marked @Value.Lazy are computed on first use and then cached for each
 * instance.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.nullability.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.immutables.value.Value;

@Value.Immutable
public interface TestPlanCollection {
    Class<? extends TestPlanCollection> TYPE = ImmutableTestPlans.class;

    static TestPlanCollection create(Iterable<TestPlan> testPlans) {
        return ImmutableTestPlans.of(testPlans);
    }

    static TestPlanCollection create(TestPlan testPlan) {
        return create(Collections.singleton(testPlan));
    }

    Set<TestPlan> getTestPlans();

    default TestPlanCollection withFilteredTests(Predicate<TestId> testIdPredicate) {
        // Filtered plans are collected into a set, so two plans that compare equal after filtering
        // become one entry.
        return getTestPlans().stream()
            .map(testPlan -> TestPlanCollection.filter(testPlan, testIdPredicate))
            .filter(testPlan -> testPlan.testCount() > 0)
            .collect(Collectors.collectingAndThen(Collectors.toSet(), TestPlanCollection::create));
    }

    @Value.Lazy
    default boolean hasTests() {
        // Checks the id sets directly, so plans with no ids count as having no tests.
        return getTestPlans().stream()
            .map(TestPlan::getTestIds)
            .anyMatch(set -> !set.isEmpty());
    }

    @Value.Lazy
    default int totalTestCount() {
        return getTestPlans().stream()
            .mapToInt(TestPlan::testCount)
            .sum();
    }

    @Value.Lazy
    default Set<TestId> getMergedTestIds() {
        // An id that appears in several plans occurs only once in the resulting set.
        return getTestPlans().stream()
            .map(TestPlan::getTestIds)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    @Nullable
    default ThrowablePlaceholder getFailure() {
        // When several plans have failures, the one returned follows the set's iteration order.
        return getTestPlans().stream()
            .map(TestPlan::getFailure)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    static TestPlan filter(TestPlan testPlan, Predicate<TestId> testIdPredicate) {
        // The rebuilt plan keeps the original test requirements and retry selectors; only its set
        // of ids shrinks.
        return testPlan.getTestIds().stream()
            .filter(testIdPredicate)
            .collect(Collectors.collectingAndThen(Collectors.toSet(), set -> ValidTestPlanImpl.of(set, testPlan.getTestRequirements(), testPlan.getRetryTestSelectors())));
    }


}
