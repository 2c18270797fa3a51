package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestExecutionRequest", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableTestExecutionRequest implements TestExecutionRequest {
  private final Set<String> selectedClassNames;
  private final TestSelectionCriteria testFilters;
  private final Map<String, String> configurationParameters;
  private final MustRunCriteria mustRunCriteria;
  private final LocalExecutionCriteria localExecutionCriteria;
  private final RemoteExecutionCriteria remoteExecutionCriteria;

  private ImmutableTestExecutionRequest() {
    this.selectedClassNames = null;
    this.testFilters = null;
    this.configurationParameters = null;
    this.mustRunCriteria = null;
    this.localExecutionCriteria = null;
    this.remoteExecutionCriteria = null;
  }

  private ImmutableTestExecutionRequest(Iterable<? extends String> selectedClassNames, TestSelectionCriteria testFilters, Map<? extends String, ? extends String> configurationParameters, MustRunCriteria mustRunCriteria, LocalExecutionCriteria localExecutionCriteria, RemoteExecutionCriteria remoteExecutionCriteria) {
    this.selectedClassNames = createUnmodifiableSet(createSafeList(selectedClassNames, true, false));
    this.testFilters = Objects.requireNonNull(testFilters, "testFilters");
    this.configurationParameters = createUnmodifiableMap(configurationParameters);
    this.mustRunCriteria = Objects.requireNonNull(mustRunCriteria, "mustRunCriteria");
    this.localExecutionCriteria = Objects.requireNonNull(localExecutionCriteria, "localExecutionCriteria");
    this.remoteExecutionCriteria = Objects.requireNonNull(remoteExecutionCriteria, "remoteExecutionCriteria");
  }

  @Override
  public Set<String> getSelectedClassNames() {
    return selectedClassNames;
  }

  @Override
  public TestSelectionCriteria getTestFilters() {
    return testFilters;
  }

  @Override
  public Map<String, String> getConfigurationParameters() {
    return configurationParameters;
  }

  @Override
  public MustRunCriteria getMustRunCriteria() {
    return mustRunCriteria;
  }

  @Override
  public LocalExecutionCriteria getLocalExecutionCriteria() {
    return localExecutionCriteria;
  }

  @Override
  public RemoteExecutionCriteria getRemoteExecutionCriteria() {
    return remoteExecutionCriteria;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTestExecutionRequest
        && equalTo(0, (ImmutableTestExecutionRequest) another);
  }

  private boolean equalTo(int synthetic, ImmutableTestExecutionRequest another) {
    return selectedClassNames.equals(another.selectedClassNames)
        && testFilters.equals(another.testFilters)
        && configurationParameters.equals(another.configurationParameters)
        && mustRunCriteria.equals(another.mustRunCriteria)
        && localExecutionCriteria.equals(another.localExecutionCriteria)
        && remoteExecutionCriteria.equals(another.remoteExecutionCriteria);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + selectedClassNames.hashCode();
    h += (h << 5) + testFilters.hashCode();
    h += (h << 5) + configurationParameters.hashCode();
    h += (h << 5) + mustRunCriteria.hashCode();
    h += (h << 5) + localExecutionCriteria.hashCode();
    h += (h << 5) + remoteExecutionCriteria.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "TestExecutionRequest{"
        + "selectedClassNames=" + selectedClassNames
        + ", testFilters=" + testFilters
        + ", configurationParameters=" + configurationParameters
        + ", mustRunCriteria=" + mustRunCriteria
        + ", localExecutionCriteria=" + localExecutionCriteria
        + ", remoteExecutionCriteria=" + remoteExecutionCriteria
        + "}";
  }

  public static TestExecutionRequest of(Set<String> selectedClassNames, TestSelectionCriteria testFilters, Map<String, String> configurationParameters, MustRunCriteria mustRunCriteria, LocalExecutionCriteria localExecutionCriteria, RemoteExecutionCriteria remoteExecutionCriteria) {
    return new ImmutableTestExecutionRequest(selectedClassNames, testFilters, configurationParameters, mustRunCriteria, localExecutionCriteria, remoteExecutionCriteria);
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

  private static <K, V> Map<K, V> createUnmodifiableMap(Map<? extends K, ? extends V> map) {
    switch(map.size()) {
    case 0: return Collections.emptyMap();
    case 1: {
      Map.Entry<? extends K, ? extends V> e = map.entrySet().iterator().next();
      return Collections.singletonMap(Objects.requireNonNull(e.getKey(), "key"), Objects.requireNonNull(e.getValue(), "value"));
    }
    default: {
      Map<K, V> linkedMap = new LinkedHashMap<>(map.size());
      map.forEach((k, v) -> linkedMap.put(Objects.requireNonNull(k, "key"), Objects.requireNonNull(v, "value")));
      return Collections.unmodifiableMap(linkedMap);
    }
    }
  }
}
