/*
 * Describes a worker command that executes one test plan. It also carries the plan's filters,
 * retry settings, configuration parameters, and a flag for capturing trimmed stack traces.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Map;

import org.immutables.value.Value;

@Value.Immutable
public interface TestPlanExecution extends WorkerEvent {
    Class<? extends TestPlanExecution> TYPE = ImmutableExecuteTestsCommand.class;

    static TestPlanExecution create(TestPlan testPlan, TestSelectionCriteria testFilters, RetryConfig testRetryConfig, Map<String, String> configurationParameters, boolean captureTrimmedStackTraces) {
        return ImmutableExecuteTestsCommand.of(testPlan, testFilters, testRetryConfig, configurationParameters, captureTrimmedStackTraces);
    }

    TestPlan getTestPlan();

    TestSelectionCriteria getTestFilters();

    RetryConfig getTestRetryConfig();

    Map<String, String> getConfigurationParameters();

    boolean isCaptureTrimmedStackTraces();

    /**
     * Returns a new command that differs only in its plan. For example, a narrowed plan can be
     * sent while keeping the same filters, retry settings and parameters.
     */
    default TestPlanExecution withTestPlan(TestPlan testPlan) {
        return create(testPlan, getTestFilters(), getTestRetryConfig(), getConfigurationParameters(), isCaptureTrimmedStackTraces());
    }
}
