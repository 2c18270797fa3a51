package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestOutputGenerated", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableTestOutputGenerated
    implements TimedConsoleMessage
{
  private final TestId testId;
  private final java.time.Instant instant;
  private final ConsoleMessage.OutputDestination destination;
  private final String message;
  private ImmutableTestOutputGenerated() {
    this.testId = null;
    this.instant = null;
    this.destination = null;
    this.message = null;
  }
  private ImmutableTestOutputGenerated(TestId testId, java.time.Instant instant, ConsoleMessage.OutputDestination destination, String message) {
    this.testId = Objects.requireNonNull(testId, "testId");
    this.instant = Objects.requireNonNull(instant, "instant");
    this.destination = Objects.requireNonNull(destination, "destination");
    this.message = Objects.requireNonNull(message, "message");
  }
  /**
   * @return The value of the {@code testId} attribute
   */
  @Override
  public TestId getTestId() {
    return testId;
  }
  /**
   * @return The value of the {@code instant} attribute
   */
  @Override
  public java.time.Instant getInstant() {
    return instant;
  }
  /**
   * @return The value of the {@code destination} attribute
   */
  @Override
  public ConsoleMessage.OutputDestination getDestination() {
    return destination;
  }
  /**
   * @return The value of the {@code message} attribute
   */
  @Override
  public String getMessage() {
    return message;
  }
  /**
   * This instance is equal to all instances of {@code ImmutableTestOutputGenerated} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTestOutputGenerated
        && equalTo(0, (ImmutableTestOutputGenerated) another);
  }
  private boolean equalTo(int synthetic, ImmutableTestOutputGenerated another) {
    return testId.equals(another.testId)
        && instant.equals(another.instant)
        && destination.equals(another.destination)
        && message.equals(another.message);
  }
  /**
   * Computes a hash code from attributes: {@code testId}, {@code instant}, {@code destination}, {@code message}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + testId.hashCode();
    h += (h << 5) + instant.hashCode();
    h += (h << 5) + destination.hashCode();
    h += (h << 5) + message.hashCode();
    return h;
  }
  /**
   * Prints the immutable value {@code TestOutputGenerated} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TestOutputGenerated{"
        + "testId=" + testId
        + ", instant=" + instant
        + ", destination=" + destination
        + ", message=" + message
        + "}";
  }
  /**
   * Construct a new immutable {@code TestOutputGenerated} instance.
   * @param testId The value for the {@code testId} attribute
   * @param instant The value for the {@code instant} attribute
   * @param destination The value for the {@code destination} attribute
   * @param message The value for the {@code message} attribute
   * @return An immutable TestOutputGenerated instance
   */
  public static TimedConsoleMessage of(TestId testId, java.time.Instant instant, ConsoleMessage.OutputDestination destination, String message) {
    return new ImmutableTestOutputGenerated(testId, instant, destination, message);
  }
}
