package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "WorkerShutdownMessage", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class WorkerShutdownMessageImpl implements WorkerShutdownMessage {
  private final String reason;

  private WorkerShutdownMessageImpl() {
    this.reason = null;
  }

  private WorkerShutdownMessageImpl(String reason) {
    this.reason = Objects.requireNonNull(reason, "reason");
  }

  @Override
  public String getReason() {
    return reason;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof WorkerShutdownMessageImpl
        && equalTo(0, (WorkerShutdownMessageImpl) another);
  }

  private boolean equalTo(int synthetic, WorkerShutdownMessageImpl another) {
    return reason.equals(another.reason);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + reason.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "WorkerShutdownMessage{"
        + "reason=" + reason
        + "}";
  }

  public static WorkerShutdownMessage of(String reason) {
    return new WorkerShutdownMessageImpl(reason);
  }
}
