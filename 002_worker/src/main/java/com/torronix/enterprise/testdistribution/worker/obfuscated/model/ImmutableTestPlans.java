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
@Generated(from = "TestPlans", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableTestPlans implements TestPlanCollection {

  private final Set<TestPlan> testPlans;

  private ImmutableTestPlans() {
    testPlans = null;
  }

  private ImmutableTestPlans(Iterable<? extends TestPlan> testPlans) {
    this.testPlans = createUnmodifiableSet(createSafeList(testPlans, true, false));
  }

  @Override
  public Set<TestPlan> getTestPlans() {
    return testPlans;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTestPlans
        && equalTo(0, (ImmutableTestPlans) another);
  }

  private boolean equalTo(int synthetic, ImmutableTestPlans another) {
    return testPlans.equals(another.testPlans);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + testPlans.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "TestPlans{"
        + "testPlans=" + testPlans
        + "}";
  }

  private transient volatile long lazyInitBitmap;

  private static final long HAS_TESTS_LAZY_INIT_BIT = 0x1L;
  private transient boolean hasTests;

  @Override
  public boolean hasTests() {
    if ((lazyInitBitmap & HAS_TESTS_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & HAS_TESTS_LAZY_INIT_BIT) == 0) {
          hasTests = TestPlanCollection.super.hasTests();
          lazyInitBitmap |= HAS_TESTS_LAZY_INIT_BIT;
        }
      }
    }
    return hasTests;
  }

  private static final long TOTAL_TEST_COUNT_LAZY_INIT_BIT = 0x2L;
  private transient int totalTestCount;

  @Override
  public int totalTestCount() {
    if ((lazyInitBitmap & TOTAL_TEST_COUNT_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & TOTAL_TEST_COUNT_LAZY_INIT_BIT) == 0) {
          totalTestCount = TestPlanCollection.super.totalTestCount();
          lazyInitBitmap |= TOTAL_TEST_COUNT_LAZY_INIT_BIT;
        }
      }
    }
    return totalTestCount;
  }

  private static final long MERGED_TEST_IDS_LAZY_INIT_BIT = 0x4L;
  private transient Set<TestId> mergedTestIds;

  @Override
  public Set<TestId> getMergedTestIds() {
    if ((lazyInitBitmap & MERGED_TEST_IDS_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & MERGED_TEST_IDS_LAZY_INIT_BIT) == 0) {
          mergedTestIds = Objects.requireNonNull(TestPlanCollection.super.getMergedTestIds(), "mergedTestIds");
          lazyInitBitmap |= MERGED_TEST_IDS_LAZY_INIT_BIT;
        }
      }
    }
    return mergedTestIds;
  }

  public static TestPlanCollection of(Set<TestPlan> testPlans) {
    return of((Iterable<? extends TestPlan>) testPlans);
  }

  public static TestPlanCollection of(Iterable<? extends TestPlan> testPlans) {
    return new ImmutableTestPlans(testPlans);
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
