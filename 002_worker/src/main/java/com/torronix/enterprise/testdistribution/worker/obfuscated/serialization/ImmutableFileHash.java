package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

import com.esotericsoftware.kryo.kryo5.serializers.TaggedFieldSerializer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link FileHash}.
 */
@Generated(from = "FileHash", generator = "Immutables")
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings
@javax.annotation.concurrent.Immutable
final class ImmutableFileHash implements FileHash {
  @TaggedFieldSerializer.Tag(1) @com.esotericsoftware.kryo.serializers.TaggedFieldSerializer.Tag(value = 1, annexed = false) private final String namespace;
  @TaggedFieldSerializer.Tag(2) @com.esotericsoftware.kryo.serializers.TaggedFieldSerializer.Tag(value = 2, annexed = false) private final String value;

  private ImmutableFileHash() {
    this.namespace = null;
    this.value = null;
  }

  private ImmutableFileHash(String namespace, String value) {
    this.namespace = java.util.Objects.requireNonNull(namespace, "namespace");
    this.value = java.util.Objects.requireNonNull(value, "value");
  }

  /**
   * @return The value of the {@code namespace} attribute
   */
  @Override
  public String namespace() {
    return namespace;
  }

  /**
   * The hash of the file.
   *
   * @return a textual representation of the hash.
   */
  @Override
  public String value() {
    return value;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableFileHash
        && fieldsEqual(0, (ImmutableFileHash) another);
  }

  private boolean fieldsEqual(int synthetic, ImmutableFileHash another) {
    return namespace.equals(another.namespace)
        && value.equals(another.value);
  }

  /**
   * Computes a hash code from attributes: {@code namespace}, {@code value}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + namespace.hashCode();
    h += (h << 5) + value.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "FileHash{"
        + "namespace=" + namespace
        + ", value=" + value
        + "}";
  }

  public static FileHash of(String namespace, String value) {
    return new ImmutableFileHash(namespace, value);
  }
}
