package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(
   from = "TestSelector.TestClassSelector",
   generator = "Immutables"
)
@ParametersAreNonnullByDefault
@Immutable
@SuppressFBWarnings
final class TestClassSelector implements TestSelector.ClassSelector {
   private final String className;

   private TestClassSelector() {
      this.className = null;
   }

   private TestClassSelector(String className) {
      this.className = Objects.requireNonNull(className, "className");
   }

   @Override
   public String getClassName() {
      return this.className;
   }

   @Override
   public boolean equals(@Nullable Object another) {
      if (this == another) {
         return true;
      } else {
         return another instanceof TestClassSelector && this.equalTo(0, (TestClassSelector)another);
      }
   }

   private boolean equalTo(int synthetic, TestClassSelector another) {
      return this.className.equals(another.className);
   }

   @Override
   public int hashCode() {
      int h = 5381;
      h += (h << 5) + this.className.hashCode();
      return h;
   }

   @Override
   public String toString() {
      return "TestClassSelector{className=" + this.className + "}";
   }

   public static TestSelector.ClassSelector of(String className) {
      return new TestClassSelector(className);
   }
}
