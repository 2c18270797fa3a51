// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the settings of a build.
package org.gradle.api.initialization;

import java.io.File;

import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.PluginContainer;

public interface Settings {
    Gradle getGradle();

    File getSettingsDir();

    /** The plugins applied to the settings so far. */
    PluginContainer getPlugins();
}
