package com.torronix.scan.plugin.internal;

/**
 * The plugin that sets up build scan support, and the name it is shown under.
 */
public final class PluginIdentity {

    private final Class<?> pluginClass;
    private final String displayName;

    /**
     * The class gives the package version; the display name labels the client info and logged
     * reports.
     */
    public PluginIdentity(Class<?> pluginClass, String displayName) {
        this.pluginClass = pluginClass;
        this.displayName = displayName;
    }

    public Class<?> getPluginClass() {
        return pluginClass;
    }

    public String getDisplayName() {
        return displayName;
    }
}
