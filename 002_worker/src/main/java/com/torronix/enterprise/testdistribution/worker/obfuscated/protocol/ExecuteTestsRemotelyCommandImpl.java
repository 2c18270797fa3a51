package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "ExecuteTestsRemotelyCommand", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ExecuteTestsRemotelyCommandImpl implements TestPartition {
  private final int partitionNumber;
  private final TestPlanExecution executeTestsCommand;

  private ExecuteTestsRemotelyCommandImpl() {
    this.partitionNumber = 0;
    this.executeTestsCommand = null;
  }

  private ExecuteTestsRemotelyCommandImpl(int partitionNumber, TestPlanExecution executeTestsCommand) {
    this.partitionNumber = partitionNumber;
    this.executeTestsCommand = Objects.requireNonNull(executeTestsCommand, "executeTestsCommand");
  }

  @Override
  public int getPartitionNumber() {
    return partitionNumber;
  }

  @Override
  public TestPlanExecution getExecuteTestsCommand() {
    return executeTestsCommand;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ExecuteTestsRemotelyCommandImpl
        && equalTo(0, (ExecuteTestsRemotelyCommandImpl) another);
  }

  private boolean equalTo(int synthetic, ExecuteTestsRemotelyCommandImpl another) {
    return partitionNumber == another.partitionNumber
        && executeTestsCommand.equals(another.executeTestsCommand);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + partitionNumber;
    h += (h << 5) + executeTestsCommand.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "ExecuteTestsRemotelyCommand{"
        + "partitionNumber=" + partitionNumber
        + ", executeTestsCommand=" + executeTestsCommand
        + "}";
  }

  public static TestPartition of(int partitionNumber, TestPlanExecution executeTestsCommand) {
    return new ExecuteTestsRemotelyCommandImpl(partitionNumber, executeTestsCommand);
  }
}
