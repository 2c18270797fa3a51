package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@SuppressWarnings("all")
@ParametersAreNonnullByDefault
@Generated(from = "TrimmedStackTrace", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class TrimmedStackTraceImpl implements TrimmedStackTrace {
  private final @Nullable String normalTrimmedValue;
  private final @Nullable String smartTrimmedValue;

  private TrimmedStackTraceImpl() {
    this.normalTrimmedValue = null;
    this.smartTrimmedValue = null;
  }

  private TrimmedStackTraceImpl(@Nullable String normalTrimmedValue, @Nullable String smartTrimmedValue) {
    this.normalTrimmedValue = normalTrimmedValue;
    this.smartTrimmedValue = smartTrimmedValue;
  }

  /**
   * @return The value of the {@code normalTrimmedValue} attribute
   */
  @Override
  @Nullable
  public String getNormalTrimmedValue() {
    return normalTrimmedValue;
  }

  /**
   * @return The value of the {@code smartTrimmedValue} attribute
   */
  @Override
  @Nullable
  public String getSmartTrimmedValue() {
    return smartTrimmedValue;
  }

  /**
   * This instance is equal to all instances of {@code TrimmedStackTraceImpl} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@javax.annotation.Nullable Object another) {
    if (this == another) return true;
    return another instanceof TrimmedStackTraceImpl
        && equalTo(0, (TrimmedStackTraceImpl) another);
  }

  private boolean equalTo(int synthetic, TrimmedStackTraceImpl another) {
    return Objects.equals(normalTrimmedValue, another.normalTrimmedValue)
        && Objects.equals(smartTrimmedValue, another.smartTrimmedValue);
  }

  /**
   * Computes a hash code from attributes: {@code normalTrimmedValue}, {@code smartTrimmedValue}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Objects.hashCode(normalTrimmedValue);
    h += (h << 5) + Objects.hashCode(smartTrimmedValue);
    return h;
  }

  /**
   * Prints the immutable value {@code TrimmedStackTrace}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TrimmedStackTrace{"
        + "normalTrimmedValue=" + normalTrimmedValue
        + ", smartTrimmedValue=" + smartTrimmedValue
        + "}";
  }

  /**
   * Creates an immutable instance of {@link TrimmedStackTrace}.
   * @param normalTrimmedValue The value for the {@code normalTrimmedValue} attribute
   * @param smartTrimmedValue The value for the {@code smartTrimmedValue} attribute
   * @return An immutable TrimmedStackTrace instance
   */
  public static TrimmedStackTrace of(@Nullable String normalTrimmedValue, @Nullable String smartTrimmedValue) {
    return new TrimmedStackTraceImpl(normalTrimmedValue, smartTrimmedValue);
  }
}
