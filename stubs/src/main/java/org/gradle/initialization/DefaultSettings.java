// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: the settings object that plugins are applied to.
package org.gradle.initialization;

import java.io.File;
import java.util.LinkedHashSet;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.PluginContainer;

public class DefaultSettings implements Settings {
    private final Gradle gradle;
    private final File settingsDir;
    private final Plugins plugins = new Plugins();

    public DefaultSettings(Gradle gradle, File settingsDir) {
        this.gradle = gradle;
        this.settingsDir = settingsDir;
    }

    /** Applies the plugin, which then counts as applied. */
    public void apply(Plugin<? super Settings> plugin) {
        // Applying the same plugin twice runs apply again here; Gradle applies each plugin once.
        plugin.apply(this);
        plugins.add(plugin);
    }

    @Override
    public Gradle getGradle() {
        return gradle;
    }

    @Override
    public File getSettingsDir() {
        return settingsDir;
    }

    @Override
    public PluginContainer getPlugins() {
        return plugins;
    }

    private static final class Plugins extends LinkedHashSet<Plugin<?>> implements PluginContainer {
    }
}
