package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestId", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableTestId
    implements TestId
{
  private final String value;
  private ImmutableTestId() {
    this.value = null;
  }
  private ImmutableTestId(String value) {
    this.value = Objects.requireNonNull(value, "value");
  }

  @Override
  public String getValue() {
    return value;
  }
  /**
   * This instance is equal to all instances of {@code ImmutableTestId} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTestId
        && equalTo(0, (ImmutableTestId) another);
  }
  private boolean equalTo(int synthetic, ImmutableTestId another) {
    return value.equals(another.value);
  }
  /**
   * Computes a hash code from attributes: {@code value}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + value.hashCode();
    return h;
  }
  /**
   * Prints the immutable value {@code TestId} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TestId{"
        + "value=" + value
        + "}";
  }
  /**
   * Construct a new immutable {@code TestId} instance.
   * @param value The value for the {@code value} attribute
   * @return An immutable TestId instance
   */
  public static TestId of(String value) {
    return new ImmutableTestId(value);
  }
}
