package com.torronix.enterprise.testacceleration.client;

import com.torronix.enterprise.testacceleration.client.connector.f;
import com.torronix.enterprise.testacceleration.client.connector.h;
import com.torronix.enterprise.testacceleration.client.executor.remote.c;
import com.torronix.enterprise.testacceleration.client.selection.w;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.bf;
import com.torronix.nullability.Nullable;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds a client from what it is given.
 */
public final class c_2 {

    @Nullable
    final f clientInfo;
    @Nullable
    final h distributionServerOptions;
    @Nullable
    final w selectionServerOptions;
    @Nullable
    final Supplier<c> fileHasher;
    int maxWorkerCount;
    bf.b outputHandler;
    Function<String, ? extends RuntimeException> userErrorFactory;
    Duration executorWaitTimeout;
    Duration keepAliveInterval;

    c_2(@Nullable f clientInfo, @Nullable h distributionServerOptions, @Nullable w selectionServerOptions, @Nullable Supplier<c> fileHasher) {
        this.clientInfo = clientInfo;
        this.distributionServerOptions = distributionServerOptions;
        this.selectionServerOptions = selectionServerOptions;
        this.fileHasher = fileHasher;
    }

    public c_2 a(int maxWorkerCount) {
        this.maxWorkerCount = maxWorkerCount;
        return this;
    }

    public c_2 a(bf.b outputHandler) {
        this.outputHandler = outputHandler;
        return this;
    }

    /**
     * Makes the exception thrown for a user's error from its message.
     */
    public c_2 a(Function<String, ? extends RuntimeException> userErrorFactory) {
        this.userErrorFactory = userErrorFactory;
        return this;
    }

    public c_2 a(Duration executorWaitTimeout) {
        this.executorWaitTimeout = executorWaitTimeout;
        return this;
    }

    public c_2 b(Duration keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
        return this;
    }

    public b_2 a() {
        return new b_2(this);
    }
}
