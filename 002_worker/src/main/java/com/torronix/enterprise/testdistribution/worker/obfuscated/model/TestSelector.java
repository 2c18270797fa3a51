/*
 * Common type for three immutable ways to pick tests: by class name, by a method within a class,
 * or by a single test id.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import org.immutables.value.Value;

public interface TestSelector {
    @Value.Immutable
    interface ClassSelector extends TestSelector {
        Class<? extends ClassSelector> TYPE = TestClassSelector.class;

        static ClassSelector create(String className) {
            return TestClassSelector.of(className);
        }

        String getClassName();
    }

    @Value.Immutable
    interface MethodSelector extends TestSelector {
        Class<? extends MethodSelector> TYPE = ImmutableTestMethodSelector.class;

        static MethodSelector create(String className, String methodName) {
            // Without parameter types the selector stores an empty string, building the same
            // attribute values as create(className, methodName, "").
            return ImmutableTestMethodSelector.of(className, methodName, "");
        }

        static MethodSelector create(String className, String methodName, String methodParameterTypes) {
            return ImmutableTestMethodSelector.of(className, methodName, methodParameterTypes);
        }

        String getClassName();

        String getMethodName();

        /**
         * Empty when the selector was created without parameter types.
         */
        String getMethodParameterTypes();
    }

    @Value.Immutable
    interface TestIdSelector extends TestSelector {
        Class<? extends TestIdSelector> TYPE = ImmutableTestIdSelector.class;

        static TestIdSelector create(TestId testId) {
            return ImmutableTestIdSelector.of(testId);
        }

        TestId getTestId();

    }
}
