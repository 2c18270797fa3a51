package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import com.torronix.enterprise.gradleplugin.testacceleration.internal.a.d;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.c.a;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.reporting.b;
import com.torronix.enterprise.testacceleration.client.executor.remote.c;
import com.torronix.enterprise.testacceleration.client.selection.w;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.bf;

import java.io.Closeable;
import java.util.Objects;

import org.gradle.StartParameter;
import org.gradle.api.InvalidUserDataException;
import org.gradle.internal.logging.progress.ProgressLoggerFactory;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.snapshot.SnapshottingService;

/**
 * One client context per service, shared by all callers. It is built on the first get() and reused
 * until close().
 */
public abstract class TestAccelerationService implements Closeable {

    private f context;
    private com.torronix.enterprise.testacceleration.client.connector.h distributionServerOptions;
    private w selectionServerOptions;

    protected abstract com.torronix.enterprise.testacceleration.client.connector.f doGetClientInfo();

    public synchronized f get(
        com.torronix.enterprise.testacceleration.client.connector.h distributionServerOptions,
        w selectionServerOptions,
        ServiceRegistry serviceRegistry
    ) {
        // Only each options object's a() value is compared. Options that differ elsewhere replace
        // the stored fields, but the client that was already built keeps the old ones.
        if (this.distributionServerOptions != null && !Objects.equals(this.distributionServerOptions.a(), distributionServerOptions.a())) {
            throw new IllegalStateException("Client was already created for a different server");
        } else if (this.selectionServerOptions != null && !Objects.equals(this.selectionServerOptions.a(), selectionServerOptions.a())) {
            throw new IllegalStateException("Client was already created for a different server");
        } else {
            this.distributionServerOptions = distributionServerOptions;
            this.selectionServerOptions = selectionServerOptions;
            // The client is created on the first call only. Because the method is synchronized,
            // concurrent first calls cannot create two clients.
            if (context == null) {
                com.torronix.enterprise.testacceleration.client.b_2 client = createClient(serviceRegistry);
                this.context = f.b(client, new b_2(serviceRegistry.get(ProgressLoggerFactory.class)));
            }
            return context;
        }
    }

    @Override
    public void close() {
        // Does nothing if get() was never called.
        if (context != null) {
            context.a().close();
        }
    }

    private com.torronix.enterprise.testacceleration.client.b_2 createClient(ServiceRegistry serviceRegistry) {
        return client(serviceRegistry)
            .a(getMaxWorkerCount(serviceRegistry))
            .a((bf.b) b::a)
            .a(InvalidUserDataException::new)
            .a(com.torronix.enterprise.gradleplugin.testdistribution.internal.a_2.a())
            .b(com.torronix.enterprise.gradleplugin.testdistribution.internal.a_2.b())
            .a();
    }

    private com.torronix.enterprise.testacceleration.client.c_2 client(ServiceRegistry serviceRegistry) {
        // Offline builds get a client created without client info, server options or a file
        // hasher.
        return serviceRegistry.get(StartParameter.class).isOffline() ?
            com.torronix.enterprise.testacceleration.client.b_2.a() :
            com.torronix.enterprise.testacceleration.client.b_2.a(doGetClientInfo(), distributionServerOptions, selectionServerOptions, () -> createFileHasher(serviceRegistry));
    }

    private static int getMaxWorkerCount(ServiceRegistry serviceRegistry) {
        return serviceRegistry.get(StartParameter.class).getMaxWorkerCount();
    }

    private static c createFileHasher(ServiceRegistry serviceRegistry) {
        // The first check that holds chooses the hasher. If both d.j() and d.d() hold, c.b is
        // used.
        if (d.j()) {
            return new com.torronix.enterprise.gradleplugin.testacceleration.internal.c.b(serviceRegistry.get(SnapshottingService.class));
        } else if (d.d()) {
            return com.torronix.enterprise.gradleplugin.testacceleration.internal.c.c.a(serviceRegistry);
        } else {
            return a.a(serviceRegistry);
        }
    }
}
