package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "CloseSessionRemotelyCommand", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableCloseSessionCommand implements CloseSessionCommand {

  private ImmutableCloseSessionCommand() {}

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCloseSessionCommand
        && equalTo(0, (ImmutableCloseSessionCommand) another);
  }

  private boolean equalTo(int synthetic, ImmutableCloseSessionCommand another) {
    return true;
  }

  @Override
  public int hashCode() {
    return 1651465415;
  }

  @Override
  public String toString() {
    return "CloseSessionRemotelyCommand{"
        + "}";
  }

  private static final ImmutableCloseSessionCommand INSTANCE = validate(new ImmutableCloseSessionCommand());

  public static CloseSessionCommand of() {
    return INSTANCE;
  }

  private static ImmutableCloseSessionCommand validate(ImmutableCloseSessionCommand instance) {
    return INSTANCE != null && INSTANCE.equalTo(0, instance) ? INSTANCE : instance;
  }

  public static CloseSessionCommand copyOf(CloseSessionCommand instance) {
    if (instance instanceof ImmutableCloseSessionCommand) {
      return (ImmutableCloseSessionCommand) instance;
    }
    return ImmutableCloseSessionCommand.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link CloseSessionCommand CloseSessionCommand}.
   * @return A new ImmutableCloseSessionCommand builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link CloseSessionCommand CloseSessionCommand}.
   * <p><em>{@code Builder} is not thread-safe.</em>
   */
  @Generated(from = "CloseSessionRemotelyCommand", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Accepts a non-null {@code CloseSessionCommand} instance; there are no attributes to copy.
     * @param instance The instance to copy from
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(CloseSessionCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Returns the shared {@link CloseSessionCommand CloseSessionCommand} instance.
     * @return An immutable instance of CloseSessionCommand
     */
    public CloseSessionCommand build() {
      return ImmutableCloseSessionCommand.of();
    }
  }
}
