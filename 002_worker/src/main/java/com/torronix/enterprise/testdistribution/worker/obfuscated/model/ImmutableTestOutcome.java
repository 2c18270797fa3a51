package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestResult", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableTestOutcome implements TestOutcome {
  private final TestOutcome.Status status;
  @Nullable
  private final ExceptionDetails failure;

  private ImmutableTestOutcome() {
    this.status = null;
    this.failure = null;
  }

  private ImmutableTestOutcome(
      TestOutcome.Status status,
      @Nullable ExceptionDetails failure) {
    this.status = Objects.requireNonNull(status, "status");
    this.failure = failure;
  }

  /**
   * @return The value of the {@code status} attribute
   */
  @Override
  public TestOutcome.Status getStatus() {
    return status;
  }

  /**
   * @return The value of the {@code failure} attribute
   */
  @Override
  @Nullable
  public ExceptionDetails getFailure() {
    return failure;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableTestOutcome} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableTestOutcome
        && equalTo(0, (ImmutableTestOutcome) another);
  }

  @SuppressWarnings("MethodCanBeStatic")
  private boolean equalTo(int synthetic, ImmutableTestOutcome another) {
    return status.equals(another.status)
        && Objects.equals(failure, another.failure);
  }

  /**
   * Computes a hash code from attributes: {@code status}, {@code failure}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    @SuppressWarnings("CheckReturnValue")
    int h = 5381;
    h += (h << 5) + status.hashCode();
    h += (h << 5) + Objects.hashCode(failure);
    return h;
  }

  /**
   * Prints the immutable value {@code TestResult} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TestResult{"
        + "status=" + status
        + ", failure=" + failure
        + "}";
  }

  /**
   * Construct a new immutable {@code TestOutcome} instance.
   * @param status The value for the {@code status} attribute
   * @param failure The value for the {@code failure} attribute
   * @return An immutable TestOutcome instance
   */
  public static TestOutcome of(TestOutcome.Status status, @Nullable ExceptionDetails failure) {
    return new ImmutableTestOutcome(status, failure);
  }
}
