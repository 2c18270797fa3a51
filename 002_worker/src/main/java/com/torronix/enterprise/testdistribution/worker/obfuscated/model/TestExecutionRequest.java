/*
 * Carries a worker request for running tests: the selected class names, the selection filters,
 * configuration parameters as string pairs, and separate must-run, local-execution and
 * remote-execution criteria. create takes all six values and forwards them to the implementation's
 * of factory in the order it receives them. If an attribute is added or reordered, create and that
 * factory must change together.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Map;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface TestExecutionRequest extends WorkerMessage {
    Class<? extends TestExecutionRequest> TYPE = ImmutableTestExecutionRequest.class;

    static TestExecutionRequest create(
        Set<String> selectedClassNames,
        TestSelectionCriteria testFilters,
        Map<String, String> configurationParameters,
        MustRunCriteria mustRunCriteria,
        LocalExecutionCriteria localExecutionCriteria,
        RemoteExecutionCriteria remoteExecutionCriteria
    ) {
        return ImmutableTestExecutionRequest.of(selectedClassNames, testFilters, configurationParameters, mustRunCriteria, localExecutionCriteria, remoteExecutionCriteria);
    }

    Set<String> getSelectedClassNames();

    TestSelectionCriteria getTestFilters();

    Map<String, String> getConfigurationParameters();

    MustRunCriteria getMustRunCriteria();

    LocalExecutionCriteria getLocalExecutionCriteria();

    RemoteExecutionCriteria getRemoteExecutionCriteria();

}
