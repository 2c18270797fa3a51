package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "FailedTestPlan", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableFailedTestPlan implements TestPlan.FailedTestPlan {
  private final ThrowablePlaceholder failure;

  private ImmutableFailedTestPlan() {
    this.failure = null;
  }

  private ImmutableFailedTestPlan(ThrowablePlaceholder failure) {
    this.failure = Objects.requireNonNull(failure, "failure");
  }

  @Override
  public ThrowablePlaceholder getFailure() {
    return failure;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableFailedTestPlan
        && equalTo(0, (ImmutableFailedTestPlan) another);
  }

  private boolean equalTo(int synthetic, ImmutableFailedTestPlan another) {
    return failure.equals(another.failure);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + failure.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "FailedTestPlan{"
        + "failure=" + failure
        + "}";
  }

  public static TestPlan.FailedTestPlan of(ThrowablePlaceholder failure) {
    return new ImmutableFailedTestPlan(failure);
  }
}
