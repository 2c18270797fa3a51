package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestRequirement", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableExecutionLocation extends ExecutionLocation {
  private final String asString;

  private ImmutableExecutionLocation() {
    this.asString = null;
  }

  private ImmutableExecutionLocation(String asString) {
    this.asString = Objects.requireNonNull(asString, "asString");
  }

  /**
   * @return The value of the {@code asString} attribute
   */
  @Override
  String asString() {
    return asString;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableExecutionLocation} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableExecutionLocation
        && equalTo(0, (ImmutableExecutionLocation) another);
  }

  @SuppressWarnings("MethodCanBeStatic")
  private boolean equalTo(int synthetic, ImmutableExecutionLocation another) {
    return asString.equals(another.asString);
  }

  /**
   * Computes a hash code from attributes: {@code asString}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    @SuppressWarnings("CheckReturnValue")
    int h = 5381;
    h += (h << 5) + asString.hashCode();
    return h;
  }

  /**
   * Construct a new immutable {@code ExecutionLocation} instance.
   * @param asString The value for the {@code asString} attribute
   * @return An immutable ExecutionLocation instance
   */
  public static ExecutionLocation of(String asString) {
    return new ImmutableExecutionLocation(asString);
  }
}
