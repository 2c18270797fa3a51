package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "JvmOutputGenerated", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableJvmOutputGenerated implements ConsoleMessageEvent {
  private final ConsoleMessage.OutputDestination destination;
  private final String message;

  private ImmutableJvmOutputGenerated() {
    this.destination = null;
    this.message = null;
  }

  private ImmutableJvmOutputGenerated(ConsoleMessage.OutputDestination destination, String message) {
    this.destination = Objects.requireNonNull(destination, "destination");
    this.message = Objects.requireNonNull(message, "message");
  }

  @Override
  public ConsoleMessage.OutputDestination getDestination() {
    return destination;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableJvmOutputGenerated
        && equalTo(0, (ImmutableJvmOutputGenerated) another);
  }

  private boolean equalTo(int synthetic, ImmutableJvmOutputGenerated another) {
    return destination.equals(another.destination)
        && message.equals(another.message);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + destination.hashCode();
    h += (h << 5) + message.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "JvmOutputGenerated{"
        + "destination=" + destination
        + ", message=" + message
        + "}";
  }

  public static ConsoleMessageEvent of(ConsoleMessage.OutputDestination destination, String message) {
    return new ImmutableJvmOutputGenerated(destination, message);
  }
}
