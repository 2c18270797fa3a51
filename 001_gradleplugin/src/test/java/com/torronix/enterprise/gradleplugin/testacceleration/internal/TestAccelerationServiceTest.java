package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.gradleplugin.GradleEnterprisePlugin;
import com.torronix.enterprise.testacceleration.client.b_2;
import com.torronix.enterprise.testacceleration.client.connector.h;
import com.torronix.enterprise.testacceleration.client.selection.w;
import com.torronix.scan.plugin.internal.PluginIdentity;

import java.net.URI;

import org.gradle.StartParameter;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.invocation.DefaultGradle;
import org.junit.jupiter.api.Test;

class TestAccelerationServiceTest {

    private static final h DISTRIBUTION = new h(URI.create("https://distribution.invalid/"));
    private static final w SELECTION = new w(URI.create("https://selection.invalid/"));

    private final StartParameter startParameter = new StartParameter();
    private final ServiceRegistry services = new DefaultGradle("8.5", startParameter).getServices();
    private final TestAccelerationService service = new DefaultTestAccelerationService(new PluginIdentity(GradleEnterprisePlugin.class, "Gradle Enterprise"));

    @Test
    void sharesOneClientContextUntilClosed() {
        startParameter.setMaxWorkerCount(3);
        f context = service.get(DISTRIBUTION, SELECTION, services);

        assertSame(context, service.get(new h(DISTRIBUTION.a()), new w(SELECTION.a()), services));
        b_2 client = context.a();
        assertFalse(client.isOffline());
        assertEquals("Gradle Enterprise", client.getClientInfo().a());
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

        assertThrows(IllegalStateException.class, () -> service.get(new h(other), SELECTION, services));
        assertThrows(IllegalStateException.class, () -> service.get(DISTRIBUTION, new w(other), services));
    }

    @Test
    void createsAnOfflineClientForOfflineBuilds() {
        startParameter.setOffline(true);

        b_2 client = service.get(DISTRIBUTION, SELECTION, services).a();

        assertTrue(client.isOffline());
        assertNull(client.getDistributionServerOptions());
    }

    @Test
    void closeBeforeGetDoesNothing() {
        service.close();
    }
}
