package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestWorkerConfig", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableTestWorkerConfig implements TestWorkerConfig {
  private final String workingDirectory;
  private final List<String> runtimeClasspath;
  private final List<String> modulePath;
  private final RemoteJavaVersion javaVersion;
  private final List<String> jvmArgs;
  private final Map<String, String> environment;
  private final String sessionIdPlaceholder;
  private final java.time.Duration forkedVMShutdownTimeout;

  private ImmutableTestWorkerConfig() {
    this.workingDirectory = null;
    this.runtimeClasspath = null;
    this.modulePath = null;
    this.javaVersion = null;
    this.jvmArgs = null;
    this.environment = null;
    this.sessionIdPlaceholder = null;
    this.forkedVMShutdownTimeout = null;
  }

  private ImmutableTestWorkerConfig(String workingDirectory, Iterable<? extends String> runtimeClasspath, Iterable<? extends String> modulePath, RemoteJavaVersion javaVersion, Iterable<? extends String> jvmArgs, Map<? extends String, ? extends String> environment, String sessionIdPlaceholder, java.time.Duration forkedVMShutdownTimeout) {
    this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory");
    this.runtimeClasspath = createUnmodifiableList(false, createSafeList(runtimeClasspath, true, false));
    this.modulePath = createUnmodifiableList(false, createSafeList(modulePath, true, false));
    this.javaVersion = Objects.requireNonNull(javaVersion, "javaVersion");
    this.jvmArgs = createUnmodifiableList(false, createSafeList(jvmArgs, true, false));
    this.environment = createUnmodifiableMap(environment);
    this.sessionIdPlaceholder = Objects.requireNonNull(sessionIdPlaceholder, "sessionIdPlaceholder");
    this.forkedVMShutdownTimeout = Objects.requireNonNull(forkedVMShutdownTimeout, "forkedVMShutdownTimeout");
  }

  @Override
  public String getWorkingDirectory() {
    return workingDirectory;
  }

  @Override
  public List<String> getRuntimeClasspath() {
    return runtimeClasspath;
  }

  @Override
  public List<String> getModulePath() {
    return modulePath;
  }

  @Override
  public RemoteJavaVersion getJavaVersion() {
    return javaVersion;
  }

  @Override
  public List<String> getJvmArgs() {
    return jvmArgs;
  }

  @Override
  public Map<String, String> getEnvironment() {
    return environment;
  }

  @Override
  public String getSessionIdPlaceholder() {
    return sessionIdPlaceholder;
  }

  @Override
  public java.time.Duration getForkedVMShutdownTimeout() {
    return forkedVMShutdownTimeout;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTestWorkerConfig
        && equalTo(0, (ImmutableTestWorkerConfig) another);
  }

  private boolean equalTo(int synthetic, ImmutableTestWorkerConfig another) {
    return workingDirectory.equals(another.workingDirectory)
        && runtimeClasspath.equals(another.runtimeClasspath)
        && modulePath.equals(another.modulePath)
        && javaVersion.equals(another.javaVersion)
        && jvmArgs.equals(another.jvmArgs)
        && environment.equals(another.environment)
        && sessionIdPlaceholder.equals(another.sessionIdPlaceholder)
        && forkedVMShutdownTimeout.equals(another.forkedVMShutdownTimeout);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + workingDirectory.hashCode();
    h += (h << 5) + runtimeClasspath.hashCode();
    h += (h << 5) + modulePath.hashCode();
    h += (h << 5) + javaVersion.hashCode();
    h += (h << 5) + jvmArgs.hashCode();
    h += (h << 5) + environment.hashCode();
    h += (h << 5) + sessionIdPlaceholder.hashCode();
    h += (h << 5) + forkedVMShutdownTimeout.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "TestWorkerConfig{"
        + "workingDirectory=" + workingDirectory
        + ", runtimeClasspath=" + runtimeClasspath
        + ", modulePath=" + modulePath
        + ", javaVersion=" + javaVersion
        + ", jvmArgs=" + jvmArgs
        + ", environment=" + environment
        + ", sessionIdPlaceholder=" + sessionIdPlaceholder
        + ", forkedVMShutdownTimeout=" + forkedVMShutdownTimeout
        + "}";
  }

  public static TestWorkerConfig of(String workingDirectory, List<String> runtimeClasspath, List<String> modulePath, RemoteJavaVersion javaVersion, List<String> jvmArgs, Map<String, String> environment, String sessionIdPlaceholder, java.time.Duration forkedVMShutdownTimeout) {
    return new ImmutableTestWorkerConfig(workingDirectory, runtimeClasspath, modulePath, javaVersion, jvmArgs, environment, sessionIdPlaceholder, forkedVMShutdownTimeout);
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

  private static <T> List<T> createUnmodifiableList(boolean clone, List<T> list) {
    switch(list.size()) {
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
