package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "OpenSessionRemotelyFailed", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class OpenSessionRemotelyFailedImpl implements OpenSessionFailure {
  private final ThrowablePlaceholder failure;

  private OpenSessionRemotelyFailedImpl() {
    this.failure = null;
  }

  private OpenSessionRemotelyFailedImpl(ThrowablePlaceholder failure) {
    this.failure = Objects.requireNonNull(failure, "failure");
  }

  @Override
  public ThrowablePlaceholder getFailure() {
    return failure;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof OpenSessionRemotelyFailedImpl
        && equalTo(0, (OpenSessionRemotelyFailedImpl) another);
  }

  private boolean equalTo(int synthetic, OpenSessionRemotelyFailedImpl another) {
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
    return "OpenSessionRemotelyFailed{"
        + "failure=" + failure
        + "}";
  }

  public static OpenSessionFailure of(ThrowablePlaceholder failure) {
    return new OpenSessionRemotelyFailedImpl(failure);
  }
}
