/*
 * Immutable worker message that pairs a collection of test plans with the set of test ids that
 * must run; create passes both to the implementation.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface MustRunTestPlan extends WorkerMessage {
    Class<? extends MustRunTestPlan> TYPE = ImmutableMustRunTestPlan.class;

    static MustRunTestPlan create(TestPlanCollection testPlan, Set<TestId> mustRunTests) {
        return ImmutableMustRunTestPlan.of(testPlan, mustRunTests);
    }

    TestPlanCollection getTestPlans();

    Set<TestId> getMustRunTests();
}
