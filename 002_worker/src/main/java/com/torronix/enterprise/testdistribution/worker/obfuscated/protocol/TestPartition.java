/*
 * Wraps one TestPlanExecution together with the number of its partition, sent as a session
 * message.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;

import org.immutables.value.Value;

@Value.Immutable
public interface TestPartition extends SessionMessage {

    Class<? extends TestPartition> TYPE = ExecuteTestsRemotelyCommandImpl.class;

    /**
     * Built through ExecuteTestsRemotelyCommandImpl, the same class that TYPE names.
     */
    static TestPartition create(int partitionNumber, TestPlanExecution executeTestsCommand) {
        return ExecuteTestsRemotelyCommandImpl.of(partitionNumber, executeTestsCommand);
    }

    int getPartitionNumber();

    TestPlanExecution getExecuteTestsCommand();
}
