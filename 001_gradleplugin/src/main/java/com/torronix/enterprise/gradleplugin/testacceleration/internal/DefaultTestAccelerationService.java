/*
 * Supplies the client identity for the inherited test acceleration service by overriding its
 * protected doGetClientInfo hook. It keeps the plugin identity it was constructed with.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal;

import com.torronix.enterprise.testacceleration.client.connector.ClientInfo;
import com.torronix.scan.plugin.internal.PluginIdentity;

/**
 * The plugin's test acceleration service: its client identifies itself as the plugin.
 */
public final class DefaultTestAccelerationService extends TestAccelerationService {

    private final PluginIdentity pluginIdentity;

    public DefaultTestAccelerationService(PluginIdentity pluginIdentity) {
        this.pluginIdentity = pluginIdentity;
    }

    @Override
    protected ClientInfo doGetClientInfo() {
        // The version is the Implementation-Version of the plugin class's package, and it is null
        // when the jar manifest does not declare one.
        return new ClientInfo(pluginIdentity.getDisplayName(), pluginIdentity.getPluginClass().getPackage().getImplementationVersion());
    }
}
