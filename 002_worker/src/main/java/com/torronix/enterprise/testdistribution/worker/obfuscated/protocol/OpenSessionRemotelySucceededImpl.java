package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "OpenSessionRemotelySucceeded", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class OpenSessionRemotelySucceededImpl implements OpenSessionSuccess {
  private OpenSessionRemotelySucceededImpl() {
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof OpenSessionRemotelySucceededImpl
        && equalTo(0, (OpenSessionRemotelySucceededImpl) another);
  }

  private boolean equalTo(int synthetic, OpenSessionRemotelySucceededImpl another) {
    return true;
  }

  @Override
  public int hashCode() {
    return 929640211;
  }

  @Override
  public String toString() {
    return "OpenSessionRemotelySucceeded{}";
  }

  private static final OpenSessionRemotelySucceededImpl INSTANCE = validate(new OpenSessionRemotelySucceededImpl());

  public static OpenSessionSuccess of() {
    return INSTANCE;
  }

  private static OpenSessionRemotelySucceededImpl validate(OpenSessionRemotelySucceededImpl instance) {
    return INSTANCE != null && INSTANCE.equalTo(0, instance) ? INSTANCE : instance;
  }

  public static OpenSessionSuccess copyOf(OpenSessionSuccess instance) {
    if (instance instanceof OpenSessionRemotelySucceededImpl) {
      return (OpenSessionRemotelySucceededImpl) instance;
    }
    return OpenSessionRemotelySucceededImpl.builder()
        .from(instance)
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Generated(from = "OpenSessionRemotelySucceeded", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    public final Builder from(OpenSessionSuccess instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    public OpenSessionSuccess build() {
      return OpenSessionRemotelySucceededImpl.of();
    }
  }
}
