/*
 * Collects a client's settings and turns them into a TestAccelerationClient. The identity and
 * server values are fixed when the builder is made by TestAccelerationClient's factories. The
 * other settings are chained setters that return the same builder. build may be called at any
 * point, and any setting never made keeps its Java default of 0 or null.
 */
package com.torronix.enterprise.testacceleration.client;

import com.torronix.enterprise.testacceleration.client.connector.ClientInfo;
import com.torronix.enterprise.testacceleration.client.connector.DistributionServerOptions;
import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;
import com.torronix.enterprise.testacceleration.client.selection.SelectionServerOptions;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ConsoleOutput;
import com.torronix.nullability.Nullable;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds a client from what it is given.
 */
public final class TestAccelerationClientBuilder {

    /**
     * These four are final, so the choice between an offline client and a client with servers
     * cannot change after the builder is made.
     */
    @Nullable
    final ClientInfo clientInfo;
    @Nullable
    final DistributionServerOptions distributionServerOptions;
    @Nullable
    final SelectionServerOptions selectionServerOptions;
    @Nullable
    final Supplier<FileHasher> fileHasher;
    /**
     * The remaining fields can be changed until build, and a later setter call overwrites an
     * earlier one.
     */
    int maxWorkerCount;
    ConsoleOutput.Handler outputHandler;
    Function<String, ? extends RuntimeException> userErrorFactory;
    Duration executorWaitTimeout;
    Duration keepAliveInterval;

    /**
     * The constructor is package-private because only TestAccelerationClient's offlineBuilder and
     * builder create builders.
     */
    TestAccelerationClientBuilder(@Nullable ClientInfo clientInfo, @Nullable DistributionServerOptions distributionServerOptions, @Nullable SelectionServerOptions selectionServerOptions, @Nullable Supplier<FileHasher> fileHasher) {
        this.clientInfo = clientInfo;
        this.distributionServerOptions = distributionServerOptions;
        this.selectionServerOptions = selectionServerOptions;
        this.fileHasher = fileHasher;
    }

    public TestAccelerationClientBuilder maxWorkerCount(int maxWorkerCount) {
        this.maxWorkerCount = maxWorkerCount;
        return this;
    }

    public TestAccelerationClientBuilder outputHandler(ConsoleOutput.Handler outputHandler) {
        this.outputHandler = outputHandler;
        return this;
    }

    /**
     * Makes the exception thrown for a user's error from its message.
     */
    public TestAccelerationClientBuilder userErrorFactory(Function<String, ? extends RuntimeException> userErrorFactory) {
        this.userErrorFactory = userErrorFactory;
        return this;
    }

    public TestAccelerationClientBuilder executorWaitTimeout(Duration executorWaitTimeout) {
        this.executorWaitTimeout = executorWaitTimeout;
        return this;
    }

    public TestAccelerationClientBuilder keepAliveInterval(Duration keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
        return this;
    }

    /**
     * Each call makes a new client from the current values. For example,
     * offlineBuilder().maxWorkerCount(4).build() gives a client that is offline and reports 4
     * workers. Setter calls made after that do not change that client.
     */
    public TestAccelerationClient build() {
        return new TestAccelerationClient(this);
    }
}
