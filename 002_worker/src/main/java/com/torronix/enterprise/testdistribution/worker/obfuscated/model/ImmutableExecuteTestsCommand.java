package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "ExecuteTestsCommand", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableExecuteTestsCommand implements TestPlanExecution {
  private final TestPlan testPlan;
  private final TestSelectionCriteria testFilters;
  private final RetryConfig testRetryConfig;
  private final Map<String, String> configurationParameters;
  private final boolean captureTrimmedStackTraces;

  private ImmutableExecuteTestsCommand() {
    this.testPlan = null;
    this.testFilters = null;
    this.testRetryConfig = null;
    this.configurationParameters = null;
    this.captureTrimmedStackTraces = false;
  }

  private ImmutableExecuteTestsCommand(TestPlan testPlan, TestSelectionCriteria testFilters, RetryConfig testRetryConfig, Map<? extends String, ? extends String> configurationParameters, boolean captureTrimmedStackTraces) {
    this.testPlan = Objects.requireNonNull(testPlan, "testPlan");
    this.testFilters = Objects.requireNonNull(testFilters, "testFilters");
    this.testRetryConfig = Objects.requireNonNull(testRetryConfig, "testRetryConfig");
    this.configurationParameters = createUnmodifiableMap(configurationParameters);
    this.captureTrimmedStackTraces = captureTrimmedStackTraces;
  }

  @Override
  public TestPlan getTestPlan() {
    return testPlan;
  }

  @Override
  public TestSelectionCriteria getTestFilters() {
    return testFilters;
  }

  @Override
  public RetryConfig getTestRetryConfig() {
    return testRetryConfig;
  }

  @Override
  public Map<String, String> getConfigurationParameters() {
    return configurationParameters;
  }

  @Override
  public boolean isCaptureTrimmedStackTraces() {
    return captureTrimmedStackTraces;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableExecuteTestsCommand
        && equalTo(0, (ImmutableExecuteTestsCommand) another);
  }

  private boolean equalTo(int synthetic, ImmutableExecuteTestsCommand another) {
    return testPlan.equals(another.testPlan)
        && testFilters.equals(another.testFilters)
        && testRetryConfig.equals(another.testRetryConfig)
        && configurationParameters.equals(another.configurationParameters)
        && captureTrimmedStackTraces == another.captureTrimmedStackTraces;
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + testPlan.hashCode();
    h += (h << 5) + testFilters.hashCode();
    h += (h << 5) + testRetryConfig.hashCode();
    h += (h << 5) + configurationParameters.hashCode();
    h += (h << 5) + Boolean.hashCode(captureTrimmedStackTraces);
    return h;
  }

  @Override
  public String toString() {
    return "ExecuteTestsCommand{"
        + "testPlan=" + testPlan
        + ", testFilters=" + testFilters
        + ", testRetryConfig=" + testRetryConfig
        + ", configurationParameters=" + configurationParameters
        + ", captureTrimmedStackTraces=" + captureTrimmedStackTraces
        + "}";
  }

  public static TestPlanExecution of(TestPlan testPlan, TestSelectionCriteria testFilters, RetryConfig testRetryConfig, Map<String, String> configurationParameters, boolean captureTrimmedStackTraces) {
    return new ImmutableExecuteTestsCommand(testPlan, testFilters, testRetryConfig, configurationParameters, captureTrimmedStackTraces);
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
