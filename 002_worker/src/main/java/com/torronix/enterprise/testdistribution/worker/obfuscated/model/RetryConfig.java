/*
 * Holds retry limits and whether retries reuse the same JVM.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import org.immutables.value.Value;

@Value.Immutable
public interface RetryConfig {
    Class<? extends RetryConfig> TYPE = ImmutableRetryConfig.class;

    static RetryConfig normalized(int maxRetries, int maxFailures, boolean retryInSameJvm) {
        // Negative limits are clamped to zero; for example normalized(-3, 5, true) stores
        // maxRetries 0 and maxFailures 5.
        return ImmutableRetryConfig.of(Math.max(0, maxRetries), Math.max(0, maxFailures), retryInSameJvm);
    }

    int getMaxRetries();

    int getMaxFailures();

    boolean getRetryInSameJvm();


}
