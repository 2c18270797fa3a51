package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "CloseSessionRemotelyFailed", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableCloseSessionFailure implements CloseSessionFailure {

  private final ThrowablePlaceholder failure;

  private ImmutableCloseSessionFailure() {
    this.failure = null;
  }

  private ImmutableCloseSessionFailure(ThrowablePlaceholder failure) {
    this.failure = Objects.requireNonNull(failure, "failure");
  }

  @Override
  public ThrowablePlaceholder getFailure() {
    return failure;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCloseSessionFailure
        && equalTo(0, (ImmutableCloseSessionFailure) another);
  }

  private boolean equalTo(int synthetic, ImmutableCloseSessionFailure another) {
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
    return "CloseSessionRemotelyFailed{"
        + "failure=" + failure
        + "}";
  }

  public static CloseSessionFailure of(ThrowablePlaceholder failure) {
    return new ImmutableCloseSessionFailure(failure);
  }

}
