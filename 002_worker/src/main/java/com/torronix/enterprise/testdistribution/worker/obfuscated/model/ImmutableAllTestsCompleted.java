package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(
    from = "AllTestsCompleted",
    generator = "Immutables"
)
@SuppressFBWarnings
@Immutable
@ParametersAreNonnullByDefault
final class ImmutableAllTestsCompleted implements AllTestsCompleted {
  private final boolean isPassed;
  private final int retries;
  private final Set<TestSelector> retrySelectors;

  private ImmutableAllTestsCompleted() {
    this.isPassed = false;
    this.retries = 0;
    this.retrySelectors = null;
  }

  private ImmutableAllTestsCompleted(
      boolean isPassed,
      int retries,
      Iterable<? extends TestSelector> retrySelectors) {
    this.isPassed = isPassed;
    this.retries = retries;
    this.retrySelectors = createUnmodifiableSet(createSafeList(retrySelectors, true, false));
  }

  /**
   * @return The value of the {@code isPassed} attribute
   */
  @Override
  public boolean isPassed() {
    return isPassed;
  }

  /**
   * @return The value of the {@code retries} attribute
   */
  @Override
  public int getRetries() {
    return retries;
  }

  /**
   * @return The value of the {@code retrySelectors} attribute
   */
  @Override
  public Set<TestSelector> getRetrySelectors() {
    return retrySelectors;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableAllTestsCompleted} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableAllTestsCompleted
        && equalTo(0, (ImmutableAllTestsCompleted) another);
  }

  private boolean equalTo(int synthetic, ImmutableAllTestsCompleted another) {
    return isPassed == another.isPassed
        && retries == another.retries
        && retrySelectors.equals(another.retrySelectors);
  }

  /**
   * Computes a hash code from attributes: {@code isPassed}, {@code retries}, {@code retrySelectors}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Boolean.hashCode(isPassed);
    h += (h << 5) + retries;
    h += (h << 5) + retrySelectors.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code AllTestsCompleted} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "AllTestsCompleted{"
        + "isPassed=" + isPassed
        + ", retries=" + retries
        + ", retrySelectors=" + retrySelectors
        + "}";
  }

  /**
   * Construct a new immutable {@code AllTestsCompleted} instance.
   * @param isPassed The value for the {@code isPassed} attribute
   * @param retries The value for the {@code retries} attribute
   * @param retrySelectors The value for the {@code retrySelectors} attribute
   * @return An immutable AllTestsCompleted instance
   */
  public static AllTestsCompleted of(boolean isPassed, int retries, Set<TestSelector> retrySelectors) {
    return of(isPassed, retries, (Iterable<? extends TestSelector>) retrySelectors);
  }

  /**
   * Construct a new immutable {@code AllTestsCompleted} instance.
   * @param isPassed The value for the {@code isPassed} attribute
   * @param retries The value for the {@code retries} attribute
   * @param retrySelectors The value for the {@code retrySelectors} attribute
   * @return An immutable AllTestsCompleted instance
   */
  public static AllTestsCompleted of(boolean isPassed, int retries, Iterable<? extends TestSelector> retrySelectors) {
    return new ImmutableAllTestsCompleted(isPassed, retries, retrySelectors);
  }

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

  private static <T> Set<T> createUnmodifiableSet(List<T> list) {
    switch(list.size()) {
    case 0:
      return Collections.emptySet();
    case 1:
      return Collections.singleton(list.get(0));
    default:
      Set<T> set = new LinkedHashSet<>(list.size());
      set.addAll(list);
      return Collections.unmodifiableSet(set);
    }
  }
}
