package com.torronix.enterprise.testacceleration.client;

import com.torronix.enterprise.testacceleration.client.connector.f;
import com.torronix.enterprise.testacceleration.client.connector.h;
import com.torronix.enterprise.testacceleration.client.executor.remote.c;
import com.torronix.enterprise.testacceleration.client.selection.w;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.bf;
import com.torronix.nullability.Nullable;

import java.io.Closeable;
import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The test acceleration client. An offline client has no client info, server options or file hasher.
 */
public final class b_2 implements Closeable {

    @Nullable
    private final f clientInfo;
    @Nullable
    private final h distributionServerOptions;
    @Nullable
    private final w selectionServerOptions;
    @Nullable
    private final Supplier<c> fileHasher;
    private final int maxWorkerCount;
    private final bf.b outputHandler;
    private final Function<String, ? extends RuntimeException> userErrorFactory;
    private final Duration executorWaitTimeout;
    private final Duration keepAliveInterval;
    private volatile boolean closed;

    b_2(c_2 builder) {
        this.clientInfo = builder.clientInfo;
        this.distributionServerOptions = builder.distributionServerOptions;
        this.selectionServerOptions = builder.selectionServerOptions;
        this.fileHasher = builder.fileHasher;
        this.maxWorkerCount = builder.maxWorkerCount;
        this.outputHandler = builder.outputHandler;
        this.userErrorFactory = builder.userErrorFactory;
        this.executorWaitTimeout = builder.executorWaitTimeout;
        this.keepAliveInterval = builder.keepAliveInterval;
    }

    /**
     * A builder of an offline client.
     */
    public static c_2 a() {
        return new c_2(null, null, null, null);
    }

    /**
     * A builder of a client of the given servers; the file hasher is made when first needed.
     */
    public static c_2 a(f clientInfo, h distributionServerOptions, w selectionServerOptions, Supplier<c> fileHasher) {
        return new c_2(clientInfo, distributionServerOptions, selectionServerOptions, fileHasher);
    }

    public boolean isOffline() {
        return clientInfo == null;
    }

    @Nullable
    public f getClientInfo() {
        return clientInfo;
    }

    @Nullable
    public h getDistributionServerOptions() {
        return distributionServerOptions;
    }

    public int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
