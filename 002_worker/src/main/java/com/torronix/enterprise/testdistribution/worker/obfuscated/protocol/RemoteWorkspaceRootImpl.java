package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "RemoteWorkspaceRoot", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class RemoteWorkspaceRootImpl implements WorkspaceRoot {
  private final String name;
  private final String path;

  private RemoteWorkspaceRootImpl() {
    this.name = null;
    this.path = null;
  }

  private RemoteWorkspaceRootImpl(String name, String path) {
    this.name = Objects.requireNonNull(name, "name");
    this.path = Objects.requireNonNull(path, "path");
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof RemoteWorkspaceRootImpl
        && equalTo(0, (RemoteWorkspaceRootImpl) another);
  }

  private boolean equalTo(int synthetic, RemoteWorkspaceRootImpl another) {
    return name.equals(another.name)
        && path.equals(another.path);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + path.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "RemoteWorkspaceRoot{"
        + "name=" + name
        + ", path=" + path
        + "}";
  }

  public static WorkspaceRoot of(String name, String path) {
    return new RemoteWorkspaceRootImpl(name, path);
  }
}
