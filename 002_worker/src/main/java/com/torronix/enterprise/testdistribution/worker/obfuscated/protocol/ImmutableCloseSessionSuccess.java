package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "CloseSessionRemotelySucceeded", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableCloseSessionSuccess implements CloseSessionSuccess {

  private ImmutableCloseSessionSuccess() {}

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCloseSessionSuccess
        && equalTo(0, (ImmutableCloseSessionSuccess) another);
  }

  private boolean equalTo(int synthetic, ImmutableCloseSessionSuccess another) {
    return true;
  }

  @Override
  public int hashCode() {
    return 364797085;
  }

  @Override
  public String toString() {
    return "CloseSessionRemotelySucceeded{"
        + "}";
  }

  private static final ImmutableCloseSessionSuccess INSTANCE = validate(new ImmutableCloseSessionSuccess());

  public static CloseSessionSuccess of() {
    return INSTANCE;
  }

  private static ImmutableCloseSessionSuccess validate(ImmutableCloseSessionSuccess instance) {
    return INSTANCE != null && INSTANCE.equalTo(0, instance) ? INSTANCE : instance;
  }

  public static CloseSessionSuccess copyOf(CloseSessionSuccess instance) {
    if (instance instanceof ImmutableCloseSessionSuccess) {
      return (ImmutableCloseSessionSuccess) instance;
    }
    return ImmutableCloseSessionSuccess.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link CloseSessionSuccess CloseSessionSuccess}.
   * @return A new ImmutableCloseSessionSuccess builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link CloseSessionSuccess CloseSessionSuccess}.
   * <p><em>{@code Builder} is not thread-safe.</em>
   */
  @Generated(from = "CloseSessionRemotelySucceeded", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Accepts a non-null {@code CloseSessionSuccess} instance; there are no attributes to copy.
     * @param instance The instance to copy from
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(CloseSessionSuccess instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Returns the shared {@link CloseSessionSuccess CloseSessionSuccess} instance.
     * @return An immutable instance of CloseSessionSuccess
     */
    public CloseSessionSuccess build() {
      return ImmutableCloseSessionSuccess.of();
    }
  }
}
