/*
 * A client's settings are fixed when it is built: the constructor copies every value from the
 * builder. Only the closed flag changes afterwards. A client counts as offline purely because its
 * client info is null. Both offlineBuilder and a builder given null client info therefore give
 * offline clients.
 */
package com.torronix.enterprise.testacceleration.client;

import com.torronix.enterprise.testacceleration.client.connector.ClientInfo;
import com.torronix.enterprise.testacceleration.client.connector.DistributionServerOptions;
import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;
import com.torronix.enterprise.testacceleration.client.selection.SelectionServerOptions;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ConsoleOutput;
import com.torronix.nullability.Nullable;

import java.io.Closeable;
import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The test acceleration client. An offline client has no client info, server options or file hasher.
 */
public final class TestAccelerationClient implements Closeable {

    @Nullable
    private final ClientInfo clientInfo;
    @Nullable
    private final DistributionServerOptions distributionServerOptions;
    @Nullable
    private final SelectionServerOptions selectionServerOptions;
    /**
     * The hasher is kept as a supplier and stored without being called, so no hasher is made when
     * the client is built.
     */
    @Nullable
    private final Supplier<FileHasher> fileHasher;
    /**
     * This is 0 when the builder's maxWorkerCount was never called.
     */
    private final int maxWorkerCount;
    private final ConsoleOutput.Handler outputHandler;
    /**
     * Maps a message to the exception for a user's error; it is null when the builder never set
     * it.
     */
    private final Function<String, ? extends RuntimeException> userErrorFactory;
    private final Duration executorWaitTimeout;
    private final Duration keepAliveInterval;
    /**
     * This is volatile so that a close on one thread is seen by isClosed on any other.
     */
    private volatile boolean closed;

    /**
     * The constructor is package-private, so clients come only from
     * TestAccelerationClientBuilder.build. That method passes the builder itself, whose
     * package-private fields are read directly.
     */
    TestAccelerationClient(TestAccelerationClientBuilder builder) {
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
    public static TestAccelerationClientBuilder offlineBuilder() {
        // All four identity values are null, which makes isOffline true on the built client.
        return new TestAccelerationClientBuilder(null, null, null, null);
    }

    /**
     * A builder of a client of the given servers; the file hasher is made when first needed.
     */
    public static TestAccelerationClientBuilder builder(ClientInfo clientInfo, DistributionServerOptions distributionServerOptions, SelectionServerOptions selectionServerOptions, Supplier<FileHasher> fileHasher) {
        return new TestAccelerationClientBuilder(clientInfo, distributionServerOptions, selectionServerOptions, fileHasher);
    }

    public boolean isOffline() {
        // Only the client info is checked, so the server options and the hasher do not affect this
        // answer.
        return clientInfo == null;
    }

    @Nullable
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    @Nullable
    public DistributionServerOptions getDistributionServerOptions() {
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
        // Close only sets the flag. Calling it again changes nothing, and there is no way to
        // reopen the client.
        closed = true;
    }
}
