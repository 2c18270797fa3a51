/*
 * Holds a reported failure as an Immutables value: the throwable placeholder, an optional trimmed
 * stack trace, optional expected and actual values, and nested details for causes. The three
 * create overloads each pass their arguments to the most complete one.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface ExceptionDetails {
    Class<? extends ExceptionDetails> TYPE = TestFailure.class;

    static ExceptionDetails create(ThrowablePlaceholder throwable) {
        return create(throwable, null);
    }

    /**
     * Passes null expected and actual values and an empty cause list, so a caller with only a
     * stack trace gets no nested causes.
     */
    static ExceptionDetails create(ThrowablePlaceholder throwable, @Nullable TrimmedStackTrace trimmedStackTrace) {
        return create(throwable, trimmedStackTrace, null, null, Collections.emptyList());
    }

    static ExceptionDetails create(ThrowablePlaceholder throwable, @Nullable TrimmedStackTrace trimmedStackTrace, @Nullable String expectedValue, @Nullable String actualValue, List<ExceptionDetails> causes) {
        return TestFailure.of(throwable, trimmedStackTrace, expectedValue, actualValue, causes);
    }

    ThrowablePlaceholder getThrowable();

    @Nullable
    TrimmedStackTrace getTrimmedStackTrace();

    @Nullable
    String getExpectedValue();

    @Nullable
    String getActualValue();

    List<ExceptionDetails> getCauses();
}
