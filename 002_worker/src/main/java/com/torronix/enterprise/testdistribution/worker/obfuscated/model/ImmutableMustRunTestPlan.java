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

@ParametersAreNonnullByDefault
@Generated(from = "TestsDiscoveredMessage", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableMustRunTestPlan implements MustRunTestPlan {
  private final TestPlanCollection testPlans;
  private final Set<TestId> mustRunTests;

  private ImmutableMustRunTestPlan() {
    this.testPlans = null;
    this.mustRunTests = null;
  }

  private ImmutableMustRunTestPlan(TestPlanCollection testPlans, Iterable<? extends TestId> mustRunTests) {
    this.testPlans = Objects.requireNonNull(testPlans, "testPlans");
    this.mustRunTests = createUnmodifiableSet(createSafeList(mustRunTests, true, false));
  }

  /**
   * @return The value of the {@code testPlans} attribute
   */
  @Override
  public TestPlanCollection getTestPlans() {
    return testPlans;
  }

  /**
   * @return The value of the {@code mustRunTests} attribute
   */
  @Override
  public Set<TestId> getMustRunTests() {
    return mustRunTests;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMustRunTestPlan} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableMustRunTestPlan
        && equalTo(0, (ImmutableMustRunTestPlan) another);
  }

  @SuppressWarnings("MethodCanBeStatic")
  private boolean equalTo(int synthetic, ImmutableMustRunTestPlan another) {
    return testPlans.equals(another.testPlans)
        && mustRunTests.equals(another.mustRunTests);
  }

  /**
   * Computes a hash code from attributes: {@code testPlans}, {@code mustRunTests}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    @SuppressWarnings("CheckReturnValue")
    int h = 5381;
    h += (h << 5) + testPlans.hashCode();
    h += (h << 5) + mustRunTests.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code TestsDiscoveredMessage} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TestsDiscoveredMessage{"
        + "testPlans=" + testPlans
        + ", mustRunTests=" + mustRunTests
        + "}";
  }

  /**
   * Construct a new immutable {@code MustRunTestPlan} instance.
   * @param testPlans The value for the {@code testPlans} attribute
   * @param mustRunTests The value for the {@code mustRunTests} attribute
   * @return An immutable MustRunTestPlan instance
   */
  public static MustRunTestPlan of(TestPlanCollection testPlans, Set<TestId> mustRunTests) {
    return of(testPlans, (Iterable<? extends TestId>) mustRunTests);
  }

  /**
   * Construct a new immutable {@code MustRunTestPlan} instance.
   * @param testPlans The value for the {@code testPlans} attribute
   * @param mustRunTests The value for the {@code mustRunTests} attribute
   * @return An immutable MustRunTestPlan instance
   */
  public static MustRunTestPlan of(TestPlanCollection testPlans, Iterable<? extends TestId> mustRunTests) {
    return new ImmutableMustRunTestPlan(testPlans, mustRunTests);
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
    case 0: return Collections.emptySet();
    case 1: return Collections.singleton(list.get(0));
    default:
      Set<T> set = new LinkedHashSet<>(list.size());
      set.addAll(list);
      return Collections.unmodifiableSet(set);
    }
  }
}
