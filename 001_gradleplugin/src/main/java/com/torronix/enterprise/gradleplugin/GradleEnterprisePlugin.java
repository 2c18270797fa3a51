/*
 * Sets up the Gradle Enterprise build scan support when the plugin is applied to a Gradle settings
 * object, and rejects any other target. applyToSettings reads the build tool version once, refuses
 * versions below 6.0, and then decides whether this application should be skipped or which
 * PluginApplicationPosition it takes. That decision depends on whether multi-application is
 * allowed and whether a plugin of the same class name is already registered. All remaining setup
 * is handed to BuildScanSupport.setUp with the settings directory, the plugin identity and a
 * root-project callback.
 */
package com.torronix.enterprise.gradleplugin;

import com.torronix.enterprise.version.a.BuildToolVersions;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.obfuscation.Keep;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.BuildScanPlugin;
import com.torronix.scan.plugin.internal.BuildScanSupport;
import com.torronix.scan.plugin.internal.BuildScanSupport.PluginApplicationPosition;
import com.torronix.scan.plugin.internal.Messages;
import com.torronix.scan.plugin.internal.PluginIdentity;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;

/**
 * This plugin is applied to the settings.
 */
public final class GradleEnterprisePlugin implements Plugin<Object> {

    private static final PluginIdentity PLUGIN_IDENTITY = new PluginIdentity(GradleEnterprisePlugin.class, "Gradle Enterprise");

    @Override
    @Keep
    public void apply(Object target) {
        if (target instanceof Settings) {
            applyToSettings((Settings) target);
        } else {
            // A Project, Gradle or any other target ends here, and the message names the target
            // through the build scan plugin's display-name helper.
            throw new BuildScanException("The Gradle Enterprise plugin must be applied to the settings (was applied to " + BuildScanPlugin.pluginApplicationTargetDisplayName(target) + ")");
        }
    }

    private static void applyToSettings(Settings settings) {
        Gradle gradle = settings.getGradle();
        // The version is read once and reused for both the compatibility check and the
        // multi-application test.
        BuildAgentToolVersion toolVersion = BuildScanSupport.buildToolVersion(gradle);
        checkGradleVersion(toolVersion);

        // Multiple application needs both the tool version check on 7.0 and the system property
        // key. Only the key's presence is tested; its value is never read.
        boolean multiApplicationAllowed = toolVersion.isAtLeast(BuildToolVersions.VERSION_7_0) && System.getProperties().containsKey("com.torronix.scan.multi-application");
        boolean alreadyApplied = hasGradleEnterprisePlugin(settings);

        if (!multiApplicationAllowed && alreadyApplied) {
            return; // already applied
        }

        // Example: on 7.x with the property set and the plugin already registered, the result is
        // SECOND_OF_MULTI. With the property but no earlier plugin, it is FIRST_OF_MULTI. Without
        // the property, an earlier plugin has already caused a return above, so only
        // FIRST_OF_FIRST can be reached here.
        PluginApplicationPosition pluginApplicationPosition = multiApplicationAllowed ?
            (alreadyApplied ?
                PluginApplicationPosition.SECOND_OF_MULTI : PluginApplicationPosition.FIRST_OF_MULTI
            )
            :
            PluginApplicationPosition.FIRST_OF_FIRST;

        // The root-project method reference is passed without being called, so setUp decides when
        // it runs.
        BuildScanSupport.setUp(
            settings,
            pluginApplicationPosition,
            toolVersion,
            gradle,
            settings.getSettingsDir(),
            PLUGIN_IDENTITY,
            gradle::rootProject
        );
    }

    /**
     * Returns normally for 6.0 and above. Otherwise it throws one of three messages by range, for
     * example 5.6 gives the build scan plugin message, 4.10 gives the version 1.16 message, and
     * 1.12 gives the Gradle 1.x message.
     */
    private static void checkGradleVersion(BuildAgentToolVersion buildAgentToolVersion) {
        if (!buildAgentToolVersion.isAtLeast(BuildToolVersions.VERSION_6_0)) {
            if (buildAgentToolVersion.isAtLeast(BuildToolVersions.VERSION_5_0)) {
                throw new BuildScanException(Messages.join(new String[]{
                    "The Gradle Enterprise plugin is not compatible with earlier than Gradle 6.0.",
                    "Please use the build scan plugin instead."
                }));
            } else if (buildAgentToolVersion.isAtLeast(BuildToolVersions.VERSION_2_0)) {
                throw new BuildScanException(Messages.join(new String[]{
                    "The Gradle Enterprise plugin is not compatible with earlier than Gradle 6.0.",
                    "Please use version 1.16 of the build scan plugin instead."
                }));
            } else {
                throw new BuildScanException(Messages.join(new String[]{
                    "Gradle Enterprise and build scans are not supported for Gradle 1.x.",
                    "Please use a newer version of Gradle."
                }));
            }
        }
    }

    /**
     * Classes are compared by name rather than by Class identity, so a copy of this plugin loaded
     * by a different class loader also counts as already applied.
     */
    private static boolean hasGradleEnterprisePlugin(Settings settings) {
        return settings.getPlugins().stream().anyMatch(p -> p.getClass().getName().equals(GradleEnterprisePlugin.class.getName()));
    }

}
