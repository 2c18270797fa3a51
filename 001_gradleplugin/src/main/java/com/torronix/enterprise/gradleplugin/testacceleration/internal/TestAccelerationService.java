/*
 * Keeps one lazily built TestAccelerationClient and returns it wrapped in a
 * TestAccelerationContext together with a progress logger. get is synchronized: the first call
 * builds the client from the given server options, and later calls return the same context, but
 * only if their distribution and selection servers match the stored ones. Otherwise they throw.
 * Subclasses supply the ClientInfo. The client's worker count and offline mode come from the
 * Gradle StartParameter, and its file hasher is chosen from the build tool's available features.
 * close closes the client only if one was built.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import com.torronix.enterprise.gradleplugin.testacceleration.internal.a.BuildToolFeatures;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.c.DigestFileHasher;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.c.HashServiceFileHasher;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.c.SnapshottingFileHasher;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.reporting.LauncherOutputLogger;
import com.torronix.enterprise.gradleplugin.testdistribution.internal.TestDistributionTimings;
import com.torronix.enterprise.testacceleration.client.TestAccelerationClient;
import com.torronix.enterprise.testacceleration.client.TestAccelerationClientBuilder;
import com.torronix.enterprise.testacceleration.client.connector.ClientInfo;
import com.torronix.enterprise.testacceleration.client.connector.DistributionServerOptions;
import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;
import com.torronix.enterprise.testacceleration.client.selection.SelectionServerOptions;

import java.io.Closeable;
import java.util.Objects;

import org.gradle.StartParameter;
import org.gradle.api.InvalidUserDataException;
import org.gradle.internal.logging.progress.ProgressLoggerFactory;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.snapshot.SnapshottingService;

public abstract class TestAccelerationService implements Closeable {

    /**
     * Stays null until the first successful get; after that it is never replaced.
     */
    private TestAccelerationContext context;
    private DistributionServerOptions distributionServerOptions;
    private SelectionServerOptions selectionServerOptions;

    /**
     * Called only when an online client is built, so offline builds never request client info.
     */
    protected abstract ClientInfo doGetClientInfo();

    /**
     * A first call with null stored options skips both checks and records whatever options it
     * receives.
     */
    public synchronized TestAccelerationContext get(
        DistributionServerOptions distributionServerOptions,
        SelectionServerOptions selectionServerOptions,
        ServiceRegistry serviceRegistry
    ) {
        // Only each options object's server is compared. Options that differ elsewhere replace
        // the stored fields, but the client that was already built keeps the old ones.
        if (this.distributionServerOptions != null && !Objects.equals(this.distributionServerOptions.getServer(), distributionServerOptions.getServer())) {
            throw new IllegalStateException("Client was already created for a different server");
        } else if (this.selectionServerOptions != null && !Objects.equals(this.selectionServerOptions.getServer(), selectionServerOptions.getServer())) {
            throw new IllegalStateException("Client was already created for a different server");
        } else {
            this.distributionServerOptions = distributionServerOptions;
            this.selectionServerOptions = selectionServerOptions;
            // Only the first call reaches createClient, so the server options recorded by that
            // call are the ones the client is built with.
            if (context == null) {
                TestAccelerationClient client = createClient(serviceRegistry);
                this.context = TestAccelerationContext.of(client, new TestAccelerationProgressLogger(serviceRegistry.get(ProgressLoggerFactory.class)));
            }
            return context;
        }
    }

    @Override
    public void close() {
        if (context != null) {
            context.getClient().close();
        }
    }

    /**
     * The worker limit comes from the build's start parameters, for example --max-workers=4 gives
     * 4. Errors reported as user errors become InvalidUserDataException.
     */
    private TestAccelerationClient createClient(ServiceRegistry serviceRegistry) {
        return client(serviceRegistry)
            .maxWorkerCount(getMaxWorkerCount(serviceRegistry))
            .outputHandler(LauncherOutputLogger::log)
            .userErrorFactory(InvalidUserDataException::new)
            .executorWaitTimeout(TestDistributionTimings.executorWaitTimeout())
            .keepAliveInterval(TestDistributionTimings.keepAliveInterval())
            .build();
    }

    /**
     * In offline mode, the offline builder is used, and no ClientInfo, server options or hasher
     * are supplied. Online, the hasher is passed as a supplier, so it is created only when the
     * builder asks for it.
     */
    private TestAccelerationClientBuilder client(ServiceRegistry serviceRegistry) {
        return serviceRegistry.get(StartParameter.class).isOffline() ?
            TestAccelerationClient.offlineBuilder() :
            TestAccelerationClient.builder(doGetClientInfo(), distributionServerOptions, selectionServerOptions, () -> createFileHasher(serviceRegistry));
    }

    private static int getMaxWorkerCount(ServiceRegistry serviceRegistry) {
        return serviceRegistry.get(StartParameter.class).getMaxWorkerCount();
    }

    private static FileHasher createFileHasher(ServiceRegistry serviceRegistry) {
        // The first check that holds chooses the hasher. If both checks hold, the snapshotting
        // hasher is used.
        if (BuildToolFeatures.hasSnapshottingService()) {
            return new SnapshottingFileHasher(serviceRegistry.get(SnapshottingService.class));
        } else if (BuildToolFeatures.hasFileHasher()) {
            return HashServiceFileHasher.create(serviceRegistry);
        } else {
            return DigestFileHasher.create(serviceRegistry);
        }
    }
}
