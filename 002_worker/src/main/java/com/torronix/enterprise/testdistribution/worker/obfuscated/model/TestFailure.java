package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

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

@Generated(
   from = "TestFailure",
   generator = "Immutables"
)
@ParametersAreNonnullByDefault
@Immutable
@SuppressFBWarnings
final class TestFailure implements ExceptionDetails {
   private final ThrowablePlaceholder throwable;
   @Nullable
   private final TrimmedStackTrace trimmedStackTrace;
   @Nullable
   private final String expectedValue;
   @Nullable
   private final String actualValue;
   private final List<ExceptionDetails> causes;

   private TestFailure() {
      this.throwable = null;
      this.trimmedStackTrace = null;
      this.expectedValue = null;
      this.actualValue = null;
      this.causes = null;
   }

   private TestFailure(ThrowablePlaceholder throwable, @Nullable TrimmedStackTrace trimmedStackTrace, @Nullable String expectedValue, @Nullable String actualValue, Iterable<? extends ExceptionDetails> causes) {
      this.throwable = Objects.requireNonNull(throwable, "throwable");
      this.trimmedStackTrace = trimmedStackTrace;
      this.expectedValue = expectedValue;
      this.actualValue = actualValue;
      this.causes = createUnmodifiableList(false, createSafeList(causes, true, false));
   }

   @Override
   public ThrowablePlaceholder getThrowable() {
      return this.throwable;
   }

   @Override
   @Nullable
   public TrimmedStackTrace getTrimmedStackTrace() {
      return this.trimmedStackTrace;
   }

   @Override
   @Nullable
   public String getExpectedValue() {
      return this.expectedValue;
   }

   @Override
   @Nullable
   public String getActualValue() {
      return this.actualValue;
   }

   @Override
   public List<ExceptionDetails> getCauses() {
      return this.causes;
   }

   @Override
   public boolean equals(@Nullable Object another) {
      if (this == another) {
         return true;
      } else {
         return another instanceof TestFailure && this.equalTo(0, (TestFailure)another);
      }
   }

   private boolean equalTo(int synthetic, TestFailure another) {
      return this.throwable.equals(another.throwable) && Objects.equals(this.trimmedStackTrace, another.trimmedStackTrace) && Objects.equals(this.expectedValue, another.expectedValue) && Objects.equals(this.actualValue, another.actualValue) && this.causes.equals(another.causes);
   }

   @Override
   public int hashCode() {
      int h = 5381;
      h += (h << 5) + this.throwable.hashCode();
      h += (h << 5) + Objects.hashCode(this.trimmedStackTrace);
      h += (h << 5) + Objects.hashCode(this.expectedValue);
      h += (h << 5) + Objects.hashCode(this.actualValue);
      h += (h << 5) + this.causes.hashCode();
      return h;
   }

   @Override
   public String toString() {
      return "TestFailure{throwable=" + this.throwable + ", trimmedStackTrace=" + this.trimmedStackTrace + ", expectedValue=" + this.expectedValue + ", actualValue=" + this.actualValue + ", causes=" + this.causes + "}";
   }

   public static ExceptionDetails of(ThrowablePlaceholder throwable, @Nullable TrimmedStackTrace trimmedStackTrace, @Nullable String expectedValue, @Nullable String actualValue, List<ExceptionDetails> causes) {
      return of(throwable, trimmedStackTrace, expectedValue, actualValue, (Iterable)causes);
   }

   public static ExceptionDetails of(ThrowablePlaceholder throwable, @Nullable TrimmedStackTrace trimmedStackTrace, @Nullable String expectedValue, @Nullable String actualValue, Iterable<? extends ExceptionDetails> causes) {
      return new TestFailure(throwable, trimmedStackTrace, expectedValue, actualValue, causes);
   }

   private static <T> List<T> createSafeList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
      ArrayList list;
      if (iterable instanceof Collection) {
         int size = ((Collection)iterable).size();
         if (size == 0) {
            return Collections.emptyList();
         }

         list = new ArrayList();
      } else {
         list = new ArrayList();
      }

      for (Object element : iterable) {
         if (skipNulls && element == null) {
            continue;
         }

         if (checkNulls) {
            Objects.requireNonNull(element, "element");
         }

         list.add(element);
      }

      return list;
   }

   private static <T> List<T> createUnmodifiableList(boolean clone, List<T> list) {
      switch(list.size()) {
      case 0:
         return Collections.emptyList();
      case 1:
         return Collections.singletonList(list.get(0));
      default:
         if (clone) {
            return Collections.unmodifiableList(new ArrayList(list));
         } else {
            if (list instanceof ArrayList) {
               ((ArrayList)list).trimToSize();
            }

            return Collections.unmodifiableList(list);
         }
      }
   }
}
