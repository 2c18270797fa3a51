/*
 * Checks the service that hands out a test acceleration context: one shared context until close, a
 * rejection when a later call names other servers, an offline client for offline builds, and a
 * harmless close before any get. The service registry comes from a Gradle instance built on the
 * startParameter field, so settings a test changes on it before the first get are expected to
 * reach the client.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.gradleplugin.GradleEnterprisePlugin;
import com.torronix.enterprise.testacceleration.client.TestAccelerationClient;
import com.torronix.enterprise.testacceleration.client.connector.DistributionServerOptions;
import com.torronix.enterprise.testacceleration.client.selection.SelectionServerOptions;
import com.torronix.scan.plugin.internal.PluginIdentity;

import java.net.URI;

import org.gradle.StartParameter;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.invocation.DefaultGradle;
import org.junit.jupiter.api.Test;

class TestAccelerationServiceTest {

    /**
     * Hosts under the reserved .invalid domain never resolve, so no call can reach a real server.
     */
    private static final DistributionServerOptions DISTRIBUTION = new DistributionServerOptions(URI.create("https://distribution.invalid/"));
    private static final SelectionServerOptions SELECTION = new SelectionServerOptions(URI.create("https://selection.invalid/"));

    private final StartParameter startParameter = new StartParameter();
    private final ServiceRegistry services = new DefaultGradle("8.5", startParameter).getServices();
    private final TestAccelerationService service = new DefaultTestAccelerationService(new PluginIdentity(GradleEnterprisePlugin.class, "Gradle Enterprise"));

    @Test
    void sharesOneClientContextUntilClosed() {
        startParameter.setMaxWorkerCount(3);
        TestAccelerationContext context = service.get(DISTRIBUTION, SELECTION, services);

        // Fresh options objects carrying the same servers must still give back the first context.
        assertSame(context, service.get(new DistributionServerOptions(DISTRIBUTION.getServer()), new SelectionServerOptions(SELECTION.getServer()), services));
        TestAccelerationClient client = context.getClient();
        assertFalse(client.isOffline());
        assertEquals("Gradle Enterprise", client.getClientInfo().getName());
        // The client keeps the very options instance passed to the first get.
        assertSame(DISTRIBUTION, client.getDistributionServerOptions());
        assertEquals(3, client.getMaxWorkerCount());
        assertFalse(client.isClosed());

        service.close();
        assertTrue(client.isClosed());
    }

    @Test
    void refusesAnotherServer() {
        service.get(DISTRIBUTION, SELECTION, services);
        URI other = URI.create("https://other.invalid/");

        // Once a context exists, a distribution or selection server that differs from the first
        // call's makes get throw.
        assertThrows(IllegalStateException.class, () -> service.get(new DistributionServerOptions(other), SELECTION, services));
        assertThrows(IllegalStateException.class, () -> service.get(DISTRIBUTION, new SelectionServerOptions(other), services));
    }

    @Test
    void createsAnOfflineClientForOfflineBuilds() {
        // Set before the first get, as later gets return the context the first one created.
        startParameter.setOffline(true);

        TestAccelerationClient client = service.get(DISTRIBUTION, SELECTION, services).getClient();

        assertTrue(client.isOffline());
        // An offline client carries no distribution options.
        assertNull(client.getDistributionServerOptions());
    }

    @Test
    void closeBeforeGetDoesNothing() {
        // Passes as long as close throws nothing when no context was ever created.
        service.close();
    }
}
