package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(
   from = "TestExecutionFinished",
   generator = "Immutables"
)
@ParametersAreNonnullByDefault
@Immutable
@SuppressFBWarnings
final class TestExecutionFinished implements TestResultEvent {
   private final TestId testId;
   private final Instant instant;
   private final TestOutcome testResult;

   private TestExecutionFinished() {
      this.testId = null;
      this.instant = null;
      this.testResult = null;
   }

   private TestExecutionFinished(TestId testId, Instant instant, TestOutcome testResult) {
      this.testId = Objects.requireNonNull(testId, "testId");
      this.instant = Objects.requireNonNull(instant, "instant");
      this.testResult = Objects.requireNonNull(testResult, "testResult");
   }

   @Override
   public TestId getTestId() {
      return this.testId;
   }

   @Override
   public Instant getInstant() {
      return this.instant;
   }

   @Override
   public TestOutcome getTestResult() {
      return this.testResult;
   }

   @Override
   public boolean equals(@Nullable Object another) {
      if (this == another) {
         return true;
      } else {
         return another instanceof TestExecutionFinished && this.equalTo(0, (TestExecutionFinished)another);
      }
   }

   private boolean equalTo(int synthetic, TestExecutionFinished another) {
      return this.testId.equals(another.testId) && this.instant.equals(another.instant) && this.testResult.equals(another.testResult);
   }

   @Override
   public int hashCode() {
      int h = 5381;
      h += (h << 5) + this.testId.hashCode();
      h += (h << 5) + this.instant.hashCode();
      h += (h << 5) + this.testResult.hashCode();
      return h;
   }

   @Override
   public String toString() {
      return "TestExecutionFinished{testId=" + this.testId + ", instant=" + this.instant + ", testResult=" + this.testResult + "}";
   }

   public static TestResultEvent of(TestId testId, Instant instant, TestOutcome testResult) {
      return new TestExecutionFinished(testId, instant, testResult);
   }
}
