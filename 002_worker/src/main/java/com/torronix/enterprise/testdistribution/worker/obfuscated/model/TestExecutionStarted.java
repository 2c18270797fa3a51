package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(
   from = "TestExecutionStarted",
   generator = "Immutables"
)
@ParametersAreNonnullByDefault
@Immutable
@SuppressFBWarnings
final class TestExecutionStarted implements TestStartedEvent {
   private final TestId testId;
   private final Instant instant;
   private final TestInfo testInfo;
   private final long threadId;

   private TestExecutionStarted() {
      this.testId = null;
      this.instant = null;
      this.testInfo = null;
      this.threadId = 0L;
   }

   private TestExecutionStarted(TestId testId, Instant instant, TestInfo testInfo, long threadId) {
      this.testId = Objects.requireNonNull(testId, "testId");
      this.instant = Objects.requireNonNull(instant, "instant");
      this.testInfo = Objects.requireNonNull(testInfo, "testInfo");
      this.threadId = threadId;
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
   public TestInfo getTestInfo() {
      return this.testInfo;
   }

   @Override
   public long getThreadId() {
      return this.threadId;
   }

   @Override
   public boolean equals(@Nullable Object another) {
      if (this == another) {
         return true;
      } else {
         return another instanceof TestExecutionStarted && this.equalTo(0, (TestExecutionStarted)another);
      }
   }

   private boolean equalTo(int synthetic, TestExecutionStarted another) {
      return this.testId.equals(another.testId) && this.instant.equals(another.instant) && this.testInfo.equals(another.testInfo) && this.threadId == another.threadId;
   }

   @Override
   public int hashCode() {
      int h = 5381;
      h += (h << 5) + this.testId.hashCode();
      h += (h << 5) + this.instant.hashCode();
      h += (h << 5) + this.testInfo.hashCode();
      h += (h << 5) + Long.hashCode(this.threadId);
      return h;
   }

   @Override
   public String toString() {
      return "TestExecutionStarted{testId=" + this.testId + ", instant=" + this.instant + ", testInfo=" + this.testInfo + ", threadId=" + this.threadId + "}";
   }

   public static TestStartedEvent of(TestId testId, Instant instant, TestInfo testInfo, long threadId) {
      return new TestExecutionStarted(testId, instant, testInfo, threadId);
   }
}
