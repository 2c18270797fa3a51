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

@SuppressWarnings("all")
@ParametersAreNonnullByDefault
@Generated(from = "TestPlan.ValidTestPlan", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ValidTestPlanImpl implements TestPlan.ValidTestPlan {
  private final Set<TestId> testIds;
  private final Set<ExecutionLocation> testRequirements;
  private final Set<TestSelector> retryTestSelectors;

  private ValidTestPlanImpl() {
    this.testIds = null;
    this.testRequirements = null;
    this.retryTestSelectors = null;
  }

  private ValidTestPlanImpl(
      Iterable<? extends TestId> testIds,
      Iterable<? extends ExecutionLocation> testRequirements,
      Iterable<? extends TestSelector> retryTestSelectors) {
    this.testIds = createUnmodifiableSet(createSafeList(testIds, true, false));
    this.testRequirements = createUnmodifiableSet(createSafeList(testRequirements, true, false));
    this.retryTestSelectors = createUnmodifiableSet(createSafeList(retryTestSelectors, true, false));
  }

  /**
   * @return The value of the {@code testIds} attribute
   */
  @Override
  public Set<TestId> getTestIds() {
    return testIds;
  }

  /**
   * @return The value of the {@code testRequirements} attribute
   */
  @Override
  public Set<ExecutionLocation> getTestRequirements() {
    return testRequirements;
  }

  /**
   * @return The value of the {@code retryTestSelectors} attribute
   */
  @Override
  public Set<TestSelector> getRetryTestSelectors() {
    return retryTestSelectors;
  }

  /**
   * This instance is equal to all instances of {@code ValidTestPlanImpl} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ValidTestPlanImpl
        && equalTo(0, (ValidTestPlanImpl) another);
  }

  private boolean equalTo(int synthetic, ValidTestPlanImpl another) {
    return testIds.equals(another.testIds)
        && testRequirements.equals(another.testRequirements)
        && retryTestSelectors.equals(another.retryTestSelectors);
  }

  /**
   * Computes a hash code from attributes: {@code testIds}, {@code testRequirements}, {@code retryTestSelectors}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + testIds.hashCode();
    h += (h << 5) + testRequirements.hashCode();
    h += (h << 5) + retryTestSelectors.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code ValidTestPlan}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "ValidTestPlan{"
        + "testIds=" + testIds
        + ", testRequirements=" + testRequirements
        + ", retryTestSelectors=" + retryTestSelectors
        + "}";
  }

  /**
   * Construct a new immutable {@code ValidTestPlan} instance.
   * @param testIds The value for the {@code testIds} attribute
   * @param testRequirements The value for the {@code testRequirements} attribute
   * @param retryTestSelectors The value for the {@code retryTestSelectors} attribute
   * @return An immutable ValidTestPlan instance
   */
  public static TestPlan.ValidTestPlan of(Set<TestId> testIds, Set<ExecutionLocation> testRequirements, Set<TestSelector> retryTestSelectors) {
    return of((Iterable<? extends TestId>) testIds, (Iterable<? extends ExecutionLocation>) testRequirements, (Iterable<? extends TestSelector>) retryTestSelectors);
  }

  /**
   * Construct a new immutable {@code ValidTestPlan} instance.
   * @param testIds The value for the {@code testIds} attribute
   * @param testRequirements The value for the {@code testRequirements} attribute
   * @param retryTestSelectors The value for the {@code retryTestSelectors} attribute
   * @return An immutable ValidTestPlan instance
   */
  public static TestPlan.ValidTestPlan of(Iterable<? extends TestId> testIds, Iterable<? extends ExecutionLocation> testRequirements, Iterable<? extends TestSelector> retryTestSelectors) {
    return new ValidTestPlanImpl(testIds, testRequirements, retryTestSelectors);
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

  /** Builds an unmodifiable set from the list: emptySet/singleton for small sizes, else a {@link LinkedHashSet}.
   */
  private static <T> Set<T> createUnmodifiableSet(List<T> list) {
    switch(list.size()) {
    case 0: return Collections.emptySet();
    case 1: return Collections.singleton(list.get(0));
    default:
      Set<T> set = new LinkedHashSet<>(list.size());
      set.addAll(list);
      return Collections.unmodifiableSet(set);
    }
  }
}
