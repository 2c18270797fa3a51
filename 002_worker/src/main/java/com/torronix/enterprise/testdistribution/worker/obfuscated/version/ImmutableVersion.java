package com.torronix.enterprise.testdistribution.worker.obfuscated.version;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "JavaVersion", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableVersion extends Version {
  private final int majorVersion;

  private ImmutableVersion() {
    this.majorVersion = 0;
  }

  private ImmutableVersion(int majorVersion) {
    this.majorVersion = majorVersion;
  }

  /**
   * @return The value of the {@code majorVersion} attribute
   */
  @Override
  public int getMajorVersion() {
    return majorVersion;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableVersion} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableVersion
        && equalTo(0, (ImmutableVersion) another);
  }

  @SuppressWarnings("MethodCanBeStatic")
  private boolean equalTo(int synthetic, ImmutableVersion another) {
    return majorVersion == another.majorVersion;
  }

  /**
   * Computes a hash code from attributes: {@code majorVersion}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    @SuppressWarnings("CheckReturnValue")
    int h = 5381;
    h += (h << 5) + majorVersion;
    return h;
  }

  /**
   * Construct a new immutable {@code Version} instance.
   * @param majorVersion The value for the {@code majorVersion} attribute
   * @return An immutable Version instance
   */
  public static Version of(int majorVersion) {
    return new ImmutableVersion(majorVersion);
  }
}
