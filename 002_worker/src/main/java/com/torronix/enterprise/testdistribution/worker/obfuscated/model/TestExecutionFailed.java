package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(
   from = "TestExecutionFailed",
   generator = "Immutables"
)
@ParametersAreNonnullByDefault
@Immutable
@SuppressFBWarnings
final class TestExecutionFailed implements TestFailureEvent {
   private final ThrowablePlaceholder failure;
   private final boolean isRecoverableFailure;

   private TestExecutionFailed() {
      this.failure = null;
      this.isRecoverableFailure = false;
   }

   private TestExecutionFailed(ThrowablePlaceholder failure, boolean isRecoverableFailure) {
      this.failure = Objects.requireNonNull(failure, "failure");
      this.isRecoverableFailure = isRecoverableFailure;
   }

   @Override
   public ThrowablePlaceholder getFailure() {
      return this.failure;
   }

   @Override
   public boolean isRecoverableFailure() {
      return this.isRecoverableFailure;
   }

   @Override
   public boolean equals(@Nullable Object another) {
      if (this == another) {
         return true;
      } else {
         return another instanceof TestExecutionFailed && this.equalTo(0, (TestExecutionFailed)another);
      }
   }

   private boolean equalTo(int synthetic, TestExecutionFailed another) {
      return this.failure.equals(another.failure) && this.isRecoverableFailure == another.isRecoverableFailure;
   }

   @Override
   public int hashCode() {
      int h = 5381;
      h += (h << 5) + this.failure.hashCode();
      h += (h << 5) + Boolean.hashCode(this.isRecoverableFailure);
      return h;
   }

   @Override
   public String toString() {
      return "TestExecutionFailed{failure=" + this.failure + ", isRecoverableFailure=" + this.isRecoverableFailure + "}";
   }

   public static TestFailureEvent of(ThrowablePlaceholder failure, boolean isRecoverableFailure) {
      return new TestExecutionFailed(failure, isRecoverableFailure);
   }
}
