package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@SuppressWarnings("all")
@ParametersAreNonnullByDefault
@Generated(from = "ThrowablePlaceholder", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ThrowablePlaceholderImpl extends ThrowablePlaceholder {
  private final String originalClassName;
  private final boolean isAssertionError;
  private final AttributePlaceholder<String> message;
  private final AttributePlaceholder<String> stringRepresentation;
  private final AttributePlaceholder<ThrowablePlaceholder> cause;
  private final List<ThrowablePlaceholder> suppressed;
  private final List<StackTraceElement> stackTrace;

  private ThrowablePlaceholderImpl() {
    this.originalClassName = null;
    this.isAssertionError = false;
    this.message = null;
    this.stringRepresentation = null;
    this.cause = null;
    this.suppressed = null;
    this.stackTrace = null;
  }

  private ThrowablePlaceholderImpl(
      String originalClassName,
      boolean isAssertionError,
      AttributePlaceholder<String> message,
      AttributePlaceholder<String> stringRepresentation,
      AttributePlaceholder<ThrowablePlaceholder> cause,
      Iterable<? extends ThrowablePlaceholder> suppressed,
      Iterable<? extends StackTraceElement> stackTrace) {
    this.originalClassName = Objects.requireNonNull(originalClassName, "originalClassName");
    this.isAssertionError = isAssertionError;
    this.message = Objects.requireNonNull(message, "message");
    this.stringRepresentation = Objects.requireNonNull(stringRepresentation, "stringRepresentation");
    this.cause = Objects.requireNonNull(cause, "cause");
    this.suppressed = createUnmodifiableList(false, createSafeList(suppressed, true, false));
    this.stackTrace = createUnmodifiableList(false, createSafeList(stackTrace, true, false));
  }

  /**
   * @return The value of the {@code originalClassName} attribute
   */
  @Override
  public String getOriginalClassName() {
    return originalClassName;
  }

  /**
   * @return The value of the {@code isAssertionError} attribute
   */
  @Override
  public boolean isAssertionError() {
    return isAssertionError;
  }

  /**
   * @return The value of the {@code message} attribute
   */
  @Override
  public AttributePlaceholder<String> getMessage() {
    return message;
  }

  /**
   * @return The value of the {@code stringRepresentation} attribute
   */
  @Override
  public AttributePlaceholder<String> getStringRepresentation() {
    return stringRepresentation;
  }

  /**
   * @return The value of the {@code cause} attribute
   */
  @Override
  public AttributePlaceholder<ThrowablePlaceholder> getCause() {
    return cause;
  }

  /**
   * @return The value of the {@code suppressed} attribute
   */
  @Override
  public List<ThrowablePlaceholder> getSuppressed() {
    return suppressed;
  }

  /**
   * @return The value of the {@code stackTrace} attribute
   */
  @Override
  public List<StackTraceElement> getStackTrace() {
    return stackTrace;
  }

  /**
   * This instance is equal to all instances of {@code ThrowablePlaceholderImpl} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ThrowablePlaceholderImpl
        && equalTo(0, (ThrowablePlaceholderImpl) another);
  }

  private boolean equalTo(int synthetic, ThrowablePlaceholderImpl another) {
    return originalClassName.equals(another.originalClassName)
        && isAssertionError == another.isAssertionError
        && message.equals(another.message)
        && stringRepresentation.equals(another.stringRepresentation)
        && cause.equals(another.cause)
        && suppressed.equals(another.suppressed)
        && stackTrace.equals(another.stackTrace);
  }

  /**
   * Computes a hash code from attributes: {@code originalClassName}, {@code isAssertionError}, {@code message}, {@code stringRepresentation}, {@code cause}, {@code suppressed}, {@code stackTrace}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + originalClassName.hashCode();
    h += (h << 5) + Boolean.hashCode(isAssertionError);
    h += (h << 5) + message.hashCode();
    h += (h << 5) + stringRepresentation.hashCode();
    h += (h << 5) + cause.hashCode();
    h += (h << 5) + suppressed.hashCode();
    h += (h << 5) + stackTrace.hashCode();
    return h;
  }

  /**
   * Creates an immutable instance of {@link ThrowablePlaceholder}.
   * @param originalClassName The value for the {@code originalClassName} attribute
   * @param isAssertionError The value for the {@code isAssertionError} attribute
   * @param message The value for the {@code message} attribute
   * @param stringRepresentation The value for the {@code stringRepresentation} attribute
   * @param cause The value for the {@code cause} attribute
   * @param suppressed The value for the {@code suppressed} attribute
   * @param stackTrace The value for the {@code stackTrace} attribute
   * @return An immutable ThrowablePlaceholder instance
   */
  public static ThrowablePlaceholder of(
      String originalClassName,
      boolean isAssertionError,
      AttributePlaceholder<String> message,
      AttributePlaceholder<String> stringRepresentation,
      AttributePlaceholder<ThrowablePlaceholder> cause,
      List<ThrowablePlaceholder> suppressed,
      List<StackTraceElement> stackTrace) {
    return of(originalClassName, isAssertionError, message, stringRepresentation, cause, (Iterable<? extends ThrowablePlaceholder>) suppressed, (Iterable<? extends StackTraceElement>) stackTrace);
  }

  /**
   * Creates an immutable instance of {@link ThrowablePlaceholder}.
   * @param originalClassName The value for the {@code originalClassName} attribute
   * @param isAssertionError The value for the {@code isAssertionError} attribute
   * @param message The value for the {@code message} attribute
   * @param stringRepresentation The value for the {@code stringRepresentation} attribute
   * @param cause The value for the {@code cause} attribute
   * @param suppressed The value for the {@code suppressed} attribute
   * @param stackTrace The value for the {@code stackTrace} attribute
   * @return An immutable ThrowablePlaceholder instance
   */
  public static ThrowablePlaceholder of(
      String originalClassName,
      boolean isAssertionError,
      AttributePlaceholder<String> message,
      AttributePlaceholder<String> stringRepresentation,
      AttributePlaceholder<ThrowablePlaceholder> cause,
      Iterable<? extends ThrowablePlaceholder> suppressed,
      Iterable<? extends StackTraceElement> stackTrace) {
    return new ThrowablePlaceholderImpl(originalClassName, isAssertionError, message, stringRepresentation, cause, suppressed, stackTrace);
  }

  /** Copies the elements of the iterable into a new {@link ArrayList},
   * optionally skipping or rejecting null elements.
   */
  private static <T> List<T> createSafeList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
    ArrayList<T> list;
    if (iterable instanceof Collection<?>) {
      int size = ((Collection<?>) iterable).size();
      if (size == 0) return Collections.emptyList();
      list = new ArrayList<>();
    } else {
      list = new ArrayList<>();
    }
    for (T element : iterable) {
      if (skipNulls && element == null) continue;
      if (checkNulls) Objects.requireNonNull(element, "element");
      list.add(element);
    }
    return list;
  }

  /** Wraps the list as an unmodifiable list, using emptyList or singletonList for small sizes.
   */
  private static <T> List<T> createUnmodifiableList(boolean clone, List<T> list) {
    switch (list.size()) {
    case 0: return Collections.emptyList();
    case 1: return Collections.singletonList(list.get(0));
    default:
      if (clone) {
        return Collections.unmodifiableList(new ArrayList<>(list));
      } else {
        if (list instanceof ArrayList<?>) {
          ((ArrayList<?>) list).trimToSize();
        }
        return Collections.unmodifiableList(list);
      }
    }
  }
}
