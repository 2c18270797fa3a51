package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestRetryConfig", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableRetryConfig implements RetryConfig {
  private final int maxRetries;
  private final int maxFailures;
  private final boolean retryInSameJvm;

  private ImmutableRetryConfig() {
    this.maxRetries = 0;
    this.maxFailures = 0;
    this.retryInSameJvm = false;
  }

  private ImmutableRetryConfig(
      int maxRetries,
      int maxFailures,
      boolean retryInSameJvm) {
    this.maxRetries = maxRetries;
    this.maxFailures = maxFailures;
    this.retryInSameJvm = retryInSameJvm;
  }

  /**
   * @return The value of the {@code maxRetries} attribute
   */
  @Override
  public int getMaxRetries() {
    return maxRetries;
  }

  /**
   * @return The value of the {@code maxFailures} attribute
   */
  @Override
  public int getMaxFailures() {
    return maxFailures;
  }

  /**
   * @return The value of the {@code retryInSameJvm} attribute
   */
  @Override
  public boolean getRetryInSameJvm() {
    return retryInSameJvm;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableRetryConfig} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableRetryConfig
        && equalTo(0, (ImmutableRetryConfig) another);
  }

  @SuppressWarnings("MethodCanBeStatic")
  private boolean equalTo(int synthetic, ImmutableRetryConfig another) {
    return maxRetries == another.maxRetries
        && maxFailures == another.maxFailures
        && retryInSameJvm == another.retryInSameJvm;
  }

  /**
   * Computes a hash code from attributes: {@code maxRetries}, {@code maxFailures}, {@code retryInSameJvm}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    @SuppressWarnings("CheckReturnValue")
    int h = 5381;
    h += (h << 5) + maxRetries;
    h += (h << 5) + maxFailures;
    h += (h << 5) + Boolean.hashCode(retryInSameJvm);
    return h;
  }

  /**
   * Prints the immutable value {@code TestRetryConfig} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TestRetryConfig{"
        + "maxRetries=" + maxRetries
        + ", maxFailures=" + maxFailures
        + ", retryInSameJvm=" + retryInSameJvm
        + "}";
  }

  /**
   * Construct a new immutable {@code RetryConfig} instance.
   * @param maxRetries The value for the {@code maxRetries} attribute
   * @param maxFailures The value for the {@code maxFailures} attribute
   * @param retryInSameJvm The value for the {@code retryInSameJvm} attribute
   * @return An immutable RetryConfig instance
   */
  public static RetryConfig of(int maxRetries, int maxFailures, boolean retryInSameJvm) {
    return new ImmutableRetryConfig(maxRetries, maxFailures, retryInSameJvm);
  }
}
