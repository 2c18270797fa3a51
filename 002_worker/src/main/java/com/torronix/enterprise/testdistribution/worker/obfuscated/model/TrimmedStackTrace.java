/*
 * Holds two optional trimmed renderings of a stack trace, normal and smart, as an immutable value.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface TrimmedStackTrace {
    Class<? extends TrimmedStackTrace> TYPE = TrimmedStackTraceImpl.class;
    /**
     * Shared value with both renderings null, for use when no trimmed trace exists.
     */
    TrimmedStackTrace NONE = TrimmedStackTrace.create(null, null);

    static TrimmedStackTrace create(@Nullable String normalTrimmedValue, @Nullable String smartTrimmedValue) {
        return TrimmedStackTraceImpl.of(normalTrimmedValue, smartTrimmedValue);
    }

    @Nullable
    String getNormalTrimmedValue();

    @Nullable
    String getSmartTrimmedValue();
}
