package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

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

@ParametersAreNonnullByDefault
@Generated(from = "RemoteWorkspaceOptions", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class RemoteWorkspaceOptionsImpl implements WorkspaceSnapshot {
  private final List<WorkspaceRoot> workspaceRoots;
  private final List<RequiredFile> requiredFiles;
  private final List<ProcessedResourcePath> processedResourcePaths;
  private final List<DeclaredOutputPath> declaredOutputPaths;

  private RemoteWorkspaceOptionsImpl() {
    this.workspaceRoots = null;
    this.requiredFiles = null;
    this.processedResourcePaths = null;
    this.declaredOutputPaths = null;
  }

  private RemoteWorkspaceOptionsImpl(
      Iterable<? extends WorkspaceRoot> workspaceRoots,
      Iterable<? extends RequiredFile> requiredFiles,
      Iterable<? extends ProcessedResourcePath> processedResourcePaths,
      Iterable<? extends DeclaredOutputPath> declaredOutputPaths) {
    this.workspaceRoots = createUnmodifiableList(false, createSafeList(workspaceRoots, true, false));
    this.requiredFiles = createUnmodifiableList(false, createSafeList(requiredFiles, true, false));
    this.processedResourcePaths = createUnmodifiableList(false, createSafeList(processedResourcePaths, true, false));
    this.declaredOutputPaths = createUnmodifiableList(false, createSafeList(declaredOutputPaths, true, false));
  }

  @Override
  public List<WorkspaceRoot> getWorkspaceRoots() {
    return workspaceRoots;
  }

  @Override
  public List<RequiredFile> getRequiredFiles() {
    return requiredFiles;
  }

  @Override
  public List<ProcessedResourcePath> getProcessedResourcePaths() {
    return processedResourcePaths;
  }

  @Override
  public List<DeclaredOutputPath> getDeclaredOutputPaths() {
    return declaredOutputPaths;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof RemoteWorkspaceOptionsImpl
        && equalTo(0, (RemoteWorkspaceOptionsImpl) another);
  }

  private boolean equalTo(int synthetic, RemoteWorkspaceOptionsImpl another) {
    return workspaceRoots.equals(another.workspaceRoots)
        && requiredFiles.equals(another.requiredFiles)
        && processedResourcePaths.equals(another.processedResourcePaths)
        && declaredOutputPaths.equals(another.declaredOutputPaths);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + workspaceRoots.hashCode();
    h += (h << 5) + requiredFiles.hashCode();
    h += (h << 5) + processedResourcePaths.hashCode();
    h += (h << 5) + declaredOutputPaths.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "RemoteWorkspaceOptions{"
        + "workspaceRoots=" + workspaceRoots
        + ", requiredFiles=" + requiredFiles
        + ", processedResourcePaths=" + processedResourcePaths
        + ", declaredOutputPaths=" + declaredOutputPaths
        + "}";
  }

  public static WorkspaceSnapshot of(List<WorkspaceRoot> workspaceRoots, List<RequiredFile> requiredFiles, List<ProcessedResourcePath> processedResourcePaths, List<DeclaredOutputPath> declaredOutputPaths) {
    return of((Iterable<? extends WorkspaceRoot>) workspaceRoots, (Iterable<? extends RequiredFile>) requiredFiles, (Iterable<? extends ProcessedResourcePath>) processedResourcePaths, (Iterable<? extends DeclaredOutputPath>) declaredOutputPaths);
  }

  public static WorkspaceSnapshot of(Iterable<? extends WorkspaceRoot> workspaceRoots, Iterable<? extends RequiredFile> requiredFiles, Iterable<? extends ProcessedResourcePath> processedResourcePaths, Iterable<? extends DeclaredOutputPath> declaredOutputPaths) {
    return new RemoteWorkspaceOptionsImpl(workspaceRoots, requiredFiles, processedResourcePaths, declaredOutputPaths);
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
}
